package com.github.pribevel;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ForwardingActivity extends AppCompatActivity {
    private static final String TAG = "ForwardingActivity";
    private static final int FORWARDING_DELAY_MS = 1500;
    /**
     * Keys are matched as substrings of a package name by getAppDisplayName; HashMap iteration
     * order is unspecified, so if a name contained both keys, which label wins is not fixed.
     */
    private static final Map<String, String> APP_DISPLAY_NAMES = new HashMap<String, String>() {{
        put("instagram", "Instagram");
        put("musically", "TikTok");
    }};

    private ImageView loadingIcon;
    private ObjectAnimator rotationAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private TextView appNameText;
    /**
     * Bound to the main looper, so the delayed forwardToApp runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forwarding);

        // 禁用顶部标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        // 替换返回键处理
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // An enabled callback that does nothing keeps the back key from leaving before the
            // forward fires.
            @Override
            public void handleOnBackPressed() {
                // 忽略返回键，不执行任何操作
            }
        });

        // 初始化视图
        loadingIcon = findViewById(R.id.loading_icon);
        appNameText = findViewById(R.id.app_name_text);

        // 开始加载动画
        startLoadingAnimation();

        // 获取并处理传入的Intent
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.i(TAG, "ForwardingActivity started with action: " + action);

        // Any other action finishes at once; the animators already started are cancelled in
        // onDestroy.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleSendMultiple(intent);
        } else {
            // 如果不是预期的Intent，直接关闭
            finish();
        }
    }

    private void startLoadingAnimation() {
        // 创建旋转动画
        rotationAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
        rotationAnimator.setDuration(1000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();

        // 创建缩放动画
        scaleXAnimator = ObjectAnimator.ofFloat(loadingIcon, "scaleX", 1f, 1.1f, 1f);
        // An 800 ms pulse against the 1000 ms rotation, so the two motions drift relative to each
        // other.
        scaleXAnimator.setDuration(800);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.start();

        scaleYAnimator = ObjectAnimator.ofFloat(loadingIcon, "scaleY", 1f, 1.1f, 1f);
        scaleYAnimator.setDuration(800);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.start();
    }

    private void handleSendMultiple(Intent originalIntent) {
        String extras = originalIntent.getStringExtra(Intent.EXTRA_STREAM);
        Log.i(TAG, "extras: " + extras);

        if (extras != null && !extras.isEmpty()) {
            // Entries are not trimmed. For example, "com.instagram.android,/sdcard/a.jpg" gives
            // package com.instagram.android, label Instagram and one URI, but " /sdcard/b.jpg"
            // with a leading space is looked up as a different path.
            String[] uriStrings = extras.split(",");
            ArrayList<Uri> uris = new ArrayList<>();
            // Defaults apply when no entry starts with "com.".
            String packageName = "com.zhiliaoapp.musically";
            String appDisplayName = "TikTok";

            for (String uriString : uriStrings) {
                Log.i(TAG, "uriString: " + uriString);
                if (uriString.startsWith("com.")) {
                    // A later "com." entry overrides an earlier one, wherever it sits among the
                    // paths.
                    packageName = uriString;
                    // 获取应用的显示名称
                    appDisplayName = getAppDisplayName(packageName);
                } else {
                    try {
                        File file = new File(uriString);
                        if (file.exists() && file.canRead()) {
                            // Canonicalizing resolves ".." and symlinks, so the data-directory
                            // check runs on the real location.
                            String canonicalPath = file.getCanonicalPath();
                            if (canonicalPath != null && !canonicalPath.isEmpty()
                                    && !isInAppDataDir(canonicalPath)) {
                                // The authority must match a FileProvider declared for this app; a
                                // path outside its configured roots throws, and the catch skips
                                // only that entry.
                                Uri uri = FileProvider.getUriForFile(this,
                                        getApplicationContext().getPackageName() + ".provider",
                                        new File(canonicalPath));
                                Log.i(TAG, "uri: " + uri);
                                uris.add(uri);
                            } else {
                                Log.w(TAG, "Invalid canonical path for file: " + uriString);
                            }
                        } else {
                            Log.w(TAG, "File does not exist or is not readable: " + uriString);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing file path: " + uriString, e);
                    }
                }
            }

            // 使用 final 变量来在 lambda 中使用
            final String finalPackageName = packageName;
            
            // 设置动态文本
            appNameText.setText(getString(R.string.forwarding_to, appDisplayName));

            // 延迟转发
            handler.postDelayed(() -> {
                forwardToApp(finalPackageName, uris);
            }, FORWARDING_DELAY_MS);
        } else {
            finish();
        }
    }

    private void forwardToApp(String packageName, ArrayList<Uri> uris) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("image/*");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Restricts delivery to that one package; if it cannot handle the intent,
            // startActivity throws, the error is logged, and the finally block still finishes.
            sendIntent.setPackage(packageName);
            // Lets the receiving app open the content URIs without holding storage permission.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            startActivity(sendIntent);
            Log.d(TAG, "Forwarded to " + packageName);
        } catch (Exception e) {
            Log.e(TAG, "Error forwarding to app: " + e.getMessage());
        } finally {
            // 关闭Activity
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消尚未执行的转发
        handler.removeCallbacksAndMessages(null);
        // 停止动画
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
        }
        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
        }
    }

    private boolean isInAppDataDir(String canonicalPath) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        // The separator keeps sibling directories out: with dataDir "/data/user/0/x",
        // "/data/user/0/xy/f" is not matched, but "/data/user/0/x/f" is.
        return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
    }

    private String getAppDisplayName(String packageName) {
        // 简化包名为显示名称
        for (Map.Entry<String, String> entry : APP_DISPLAY_NAMES.entrySet()) {
            // For example, "com.zhiliaoapp.musically" contains "musically" and yields "TikTok".
            if (packageName.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // An unmatched package is shown by its raw name.
        return packageName; // 如果没有匹配到，返回原始包名
    }
}
