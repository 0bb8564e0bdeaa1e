/*
 * Robolectric tests for ForwardingActivity. The activity receives a comma-separated list of file
 * paths in a SEND_MULTIPLE intent, optionally ending with a package name, and forwards the
 * readable files as content URIs to that package. Each test starts the activity through start and
 * checks the label it shows. It then advances the main looper so the delayed forward runs, and
 * inspects the intent that was started. The cases cover forwarding to a named package, dropping
 * missing files and files in the app's own data directory while using the default package, and
 * finishing at once when no stream is given.
 */
package com.github.pribevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForwardingActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * EXTRA_STREAM is put as one String rather than a URI list. A null stream leaves the extra out
     * entirely.
     */
    private ForwardingActivity start(String stream) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (stream != null) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
        }
        // Only create and start run, so anything scheduled for later stays queued until forwarded
        // advances the looper.
        return Robolectric.buildActivity(ForwardingActivity.class, intent).create().start().get();
    }

    private File image(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Each file holds its own name as its content, so reading a forwarded URI shows which file
        // it points to.
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String text(ForwardingActivity activity) {
        return ((TextView) activity.findViewById(R.id.app_name_text)).getText().toString();
    }

    private Intent forwarded(ForwardingActivity activity) {
        // Advancing 1.5 s of main-looper time lets the delayed forward run; after that the
        // activity must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void forwardsReadableImagesToTheNamedApp() throws Exception {
        File a = image(folder.getRoot(), "a.jpg");
        File b = image(folder.getRoot(), "b.jpg");
        ForwardingActivity activity = start(a + "," + b + ",com.instagram.android");
        assertEquals("Forwarding to Instagram", text(activity));
        // Back is ignored while the forward is pending: the activity keeps running and has not
        // started anything yet.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        Intent sent = forwarded(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals("com.instagram.android", sent.getPackage());
        // The receiving app needs this read grant to open the content URIs.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        String[] names = {"a.jpg", "b.jpg"};
        for (int i = 0; i < 2; i++) {
            assertEquals("content", uris.get(i).getScheme());
            assertEquals("com.github.pribevel.provider", uris.get(i).getAuthority());
            // Opening each URI through the resolver must return the original file's bytes, in the
            // same order the paths were given.
            try (InputStream in = activity.getContentResolver().openInputStream(uris.get(i))) {
                assertEquals(names[i], new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void skipsMissingAndAppDataFilesAndDefaultsToTikTok() throws Exception {
        // A file inside the app's data directory is excluded just like a missing one, so only
        // kept.jpg is forwarded. With no trailing package, the default one is used.
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File own = image(dataDir, "own.jpg");
        File kept = image(folder.getRoot(), "kept.jpg");
        ForwardingActivity activity = start(folder.getRoot() + "/missing.jpg," + own + "," + kept);
        assertEquals("Forwarding to TikTok", text(activity));

        Intent sent = forwarded(activity);
        assertEquals("com.zhiliaoapp.musically", sent.getPackage());
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/kept.jpg"));
    }

    @Test
    public void finishesAtOnceWithoutStream() {
        // With no stream, the activity finishes during start-up and starts nothing.
        ForwardingActivity activity = start(null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
