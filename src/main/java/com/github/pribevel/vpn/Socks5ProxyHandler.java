/*
 * Runs the client side of a SOCKS5 handshake over streams already connected to a proxy, after
 * which the same streams carry the tunnelled TCP connection to the destination. performHandshake
 * works in strict order: method negotiation, optional username/password subnegotiation, a CONNECT
 * request naming the destination as a host string, then reading and discarding the reply's bound
 * address. Each step blocks on readExact, and any protocol error or early end of stream is thrown
 * as IOException.
 */
package com.github.pribevel.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 客户端 SOCKS5 协议处理
 * 用于通过上游 SOCKS5 代理连接目标服务器
 */
public class Socks5ProxyHandler {

    private static final byte SOCKS_VERSION = 0x05;
    private static final byte AUTH_NONE = 0x00;
    private static final byte AUTH_USERNAME_PASSWORD = 0x02;
    private static final byte AUTH_NO_ACCEPTABLE = (byte) 0xFF;
    private static final byte CMD_CONNECT = 0x01;
    private static final byte ATYP_IPV4 = 0x01;
    private static final byte ATYP_DOMAIN = 0x03;

    /**
     * 在已连接到 SOCKS5 代理的 InputStream/OutputStream 上执行握手
     * @param in    SOCKS5 代理的输入流
     * @param out   SOCKS5 代理的输出流
     * @param config 代理认证配置 (hasAuth()==false 表示无认证)
     * @param destHost 目标主机名
     * @param destPort 目标端口
     * @throws IOException 握手失败
     */
    public static void performHandshake(InputStream in, OutputStream out,
                                         ProxyConfig config,
                                         String destHost, int destPort) throws IOException {
        // Phase 1: 认证协商
        boolean needAuth = config.hasAuth();
        byte[] authMethods;
        // With credentials, both no-auth and username/password are offered and the proxy picks;
        // without them, only no-auth is offered.
        if (needAuth) {
            authMethods = new byte[]{SOCKS_VERSION, 2, AUTH_NONE, AUTH_USERNAME_PASSWORD};
        } else {
            authMethods = new byte[]{SOCKS_VERSION, 1, AUTH_NONE};
        }
        out.write(authMethods);
        out.flush();

        // 读取服务器响应
        byte[] authResponse = readExact(in, 2);
        if (authResponse[0] != SOCKS_VERSION) {
            throw new IOException("SOCKS5: invalid version in auth response: " + authResponse[0]);
        }
        byte chosenMethod = authResponse[1];
        if (chosenMethod == AUTH_NO_ACCEPTABLE) {
            throw new IOException("SOCKS5: no acceptable auth method");
        }

        // Phase 2: 用户名密码认证 (如果需要)
        if (chosenMethod == AUTH_USERNAME_PASSWORD) {
            if (!needAuth) {
                throw new IOException("SOCKS5: server requires auth but no credentials provided");
            }
            performUsernamePasswordAuth(in, out, config.getUsername(), config.getPassword());
        }

        // Phase 3: 发送 CONNECT 请求
        sendConnectRequest(out, destHost, destPort);

        // 读取 CONNECT 响应
        byte[] connectResponse = readExact(in, 4);
        if (connectResponse[0] != SOCKS_VERSION) {
            throw new IOException("SOCKS5: invalid version in connect response: " + connectResponse[0]);
        }
        if (connectResponse[1] != 0x00) {
            throw new IOException("SOCKS5: connect failed with status: " + (connectResponse[1] & 0xFF));
        }
        // 跳过绑定地址 (ATYP + ADDR + PORT)
        byte atyp = connectResponse[3];
        switch (atyp) {
            case ATYP_IPV4:
                readExact(in, 6); // 4 IPv4 + 2 port
                break;
            case ATYP_DOMAIN:
                byte[] lenByte = readExact(in, 1);
                // A domain address is one length byte followed by that many bytes, then the
                // two-byte port.
                readExact(in, (lenByte[0] & 0xFF) + 2); // domain + 2 port
                break;
            case 0x04: // IPv6
                readExact(in, 18); // 16 IPv6 + 2 port
                break;
            default:
                throw new IOException("SOCKS5: unsupported address type: " + atyp);
        }
    }

    private static void performUsernamePasswordAuth(InputStream in, OutputStream out,
                                                     String username, String password) throws IOException {
        // 发送认证请求: VER + ULEN + UNAME + PLEN + PASSWD
        byte[] uBytes = username.getBytes(StandardCharsets.UTF_8);
        byte[] pBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] authReq = new byte[1 + 1 + uBytes.length + 1 + pBytes.length];
        int pos = 0;
        authReq[pos++] = 0x01; // 认证子协议版本
        authReq[pos++] = (byte) uBytes.length;
        System.arraycopy(uBytes, 0, authReq, pos, uBytes.length);
        pos += uBytes.length;
        authReq[pos++] = (byte) pBytes.length;
        System.arraycopy(pBytes, 0, authReq, pos, pBytes.length);
        out.write(authReq);
        out.flush();

        // 读取认证响应
        byte[] authResp = readExact(in, 2);
        // The reply is VER then STATUS, and any nonzero status means the proxy rejected the
        // credentials.
        if (authResp[1] != 0x00) {
            throw new IOException("SOCKS5: authentication failed");
        }
    }

    private static void sendConnectRequest(OutputStream out, String destHost, int destPort)
            throws IOException {
        // 使用域名地址类型发送给 SOCKS5 代理
        byte[] hostBytes = destHost.getBytes(StandardCharsets.UTF_8);
        byte[] connectReq = new byte[1 + 1 + 1 + 1 + 1 + hostBytes.length + 2];
        int pos = 0;
        connectReq[pos++] = SOCKS_VERSION;
        connectReq[pos++] = CMD_CONNECT;
        connectReq[pos++] = 0x00; // RSV
        connectReq[pos++] = ATYP_DOMAIN;
        connectReq[pos++] = (byte) hostBytes.length;
        System.arraycopy(hostBytes, 0, connectReq, pos, hostBytes.length);
        pos += hostBytes.length;
        // 端口 (2字节大端序)
        connectReq[pos++] = (byte) ((destPort >> 8) & 0xFF);
        connectReq[pos++] = (byte) (destPort & 0xFF);
        out.write(connectReq);
        out.flush();
    }

    /**
     * InputStream.read may return fewer bytes than requested, so this loops until length bytes
     * arrive. A return of -1 before then throws, and a length of 0 returns an empty array without
     * reading.
     */
    private static byte[] readExact(InputStream in, int length) throws IOException {
        byte[] buf = new byte[length];
        int offset = 0;
        while (offset < length) {
            int n = in.read(buf, offset, length - offset);
            if (n < 0) {
                throw new IOException("SOCKS5: unexpected end of stream");
            }
            offset += n;
        }
        return buf;
    }
}
