package com.github.pribevel.vpn;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 客户端 HTTP CONNECT 协议处理
 * 用于通过上游 HTTP 代理建立到目标服务器的隧道
 */
public class HttpProxyHandler {

    /**
     * 在已连接到 HTTP 代理的 InputStream/OutputStream 上发送 CONNECT 请求
     * 只读取代理响应的头部，之后流中即为隧道数据
     * @param in    HTTP 代理的输入流
     * @param out   HTTP 代理的输出流
     * @param config 代理认证配置 (hasAuth()==true 时附带 Basic Proxy-Authorization)
     * @param destHost 目标主机名
     * @param destPort 目标端口
     * @throws IOException 代理返回非 2xx 状态或流提前结束
     */
    public static void performConnect(InputStream in, OutputStream out,
                                      ProxyConfig config,
                                      String destHost, int destPort) throws IOException {
        // Host names are joined to the port as they come, so the request line and the Host header
        // both carry "host:port", for example "example.com:443".
        String target = destHost + ":" + destPort;
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(target).append("\r\n");
        if (config.hasAuth()) {
            byte[] credentials = (config.getUsername() + ":" + config.getPassword())
                    .getBytes(StandardCharsets.UTF_8);
            // NO_WRAP matters here: Base64's default flags append a line break, which would end
            // this header line early.
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.encodeToString(credentials, Base64.NO_WRAP)).append("\r\n");
        }
        request.append("\r\n");
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        // The flush has to happen before the status line is read, or the proxy may never see the
        // request and the read would block.
        out.flush();

        // 状态行: HTTP/1.x <code> <reason>
        String statusLine = readLine(in);
        // The limit of 3 keeps a reason phrase that contains spaces in a single part, so only the
        // version and the code are checked.
        String[] parts = statusLine.split(" ", 3);
        // Any 2xx code opens the tunnel; for example, 407 or 502 throws. An empty status line
        // splits into one part and throws.
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].matches("2\\d\\d")) {
            throw new IOException("HTTP proxy: CONNECT failed: " + statusLine);
        }

        // 跳过响应头，直到空行
        while (!readLine(in).isEmpty()) {
            // 忽略头部字段
        }
    }

    /**
     * Reads one header line byte by byte, so nothing after the response head is consumed;
     * the trailing CR LF is dropped. Throws if the stream ends first.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            // A stream that ends in the middle of a line throws too, so a head with no closing
            // blank line fails.
            if (b < 0) {
                throw new IOException("HTTP proxy: unexpected end of stream");
            }
            // A CR is dropped wherever it appears, not only before the LF.
            if (b != '\r') {
                // Each byte becomes the char of the same value, so bytes above 127 are read as
                // Latin-1.
                line.append((char) b);
            }
        }
        return line.toString();
    }
}
