/*
 * Unit tests of Socks5ProxyHandler.performHandshake and HttpProxyHandler.performConnect over
 * in-memory streams. Scripted proxy answers are fed in through a ByteArrayInputStream, and
 * everything the handler writes is captured in a ByteArrayOutputStream. The success cases compare
 * the exact bytes sent and check that only the proxy's reply was consumed, so the tunnel bytes
 * after it stay unread. The failure cases expect an IOException for refusals, non-2xx statuses and
 * streams that end early.
 */
package com.github.pribevel.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Handshake rules of the SOCKS5 and HTTP CONNECT handlers against scripted proxy answers. */
public class ProxyHandlersTest {
    /**
     * The two configs differ only in credentials, so hasAuth() decides whether authentication is
     * offered.
     */
    private static final ProxyConfig AUTH = new ProxyConfig("socks5", "proxy", 1080, "user", "pass");
    private static final ProxyConfig NO_AUTH = new ProxyConfig("socks5", "proxy", 1080, null, null);

    /**
     * Lets the tests write unsigned values such as 0xBB without a cast on each one.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static String rest(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void socks5HandshakeWithCredentials() throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(bytes(5, 2, 1, 0, 5, 0, 0, 1, 10, 0, 0, 1, 0x04, 0x38));
        answer.write("tunnel".getBytes(StandardCharsets.US_ASCII));
        InputStream in = new ByteArrayInputStream(answer.toByteArray());

        Socks5ProxyHandler.performHandshake(in, sent, AUTH, "ab.c", 443);
        assertArrayEquals(bytes(5, 2, 0, 2, 1, 4, 'u', 's', 'e', 'r', 4, 'p', 'a', 's', 's',
                5, 1, 0, 3, 4, 'a', 'b', '.', 'c', 1, 0xBB), sent.toByteArray());
        // The handshake must stop reading exactly at the end of the proxy's reply.
        assertEquals("tunnel", rest(in));
    }

    @Test
    public void socks5RefusalsFail() {
        byte[][] answers = {
                bytes(5, 2, 1, 1),                    // username/password refused
                bytes(5, 0xFF),                       // no acceptable method
                bytes(5, 0, 5, 5, 0, 1, 0, 0, 0, 0, 0, 0), // CONNECT refused
                bytes(5, 0, 5),                       // stream ends early
        };
        for (byte[] answer : answers) {
            assertThrows(IOException.class, () -> Socks5ProxyHandler.performHandshake(
                    new ByteArrayInputStream(answer), new ByteArrayOutputStream(), AUTH, "host", 80));
        }
        // This last case uses NO_AUTH, so hasAuth() is false here.
        assertThrows(IOException.class, () -> Socks5ProxyHandler.performHandshake(
                new ByteArrayInputStream(bytes(5, 2)), new ByteArrayOutputStream(), NO_AUTH, "host", 80));
    }

    @Test
    public void httpConnectWithBasicAuth() throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(("HTTP/1.1 200 Connection established\r\n"
                + "Proxy-agent: test\r\n\r\ntunnel").getBytes(StandardCharsets.US_ASCII));

        HttpProxyHandler.performConnect(in, sent, AUTH, "example.com", 443);
        assertEquals("CONNECT example.com:443 HTTP/1.1\r\nHost: example.com:443\r\n"
                + "Proxy-Authorization: Basic dXNlcjpwYXNz\r\n\r\n", sent.toString("US-ASCII"));
        // readLine reads one byte at a time, so the tunnel data after the blank line stays in the
        // stream.
        assertEquals("tunnel", rest(in));
    }

    @Test
    public void httpConnectFailures() {
        // Two non-2xx statuses, a head without its closing blank line, and an empty stream. The
        // last two fail in readLine when the stream ends.
        String[] answers = {
                "HTTP/1.1 407 Proxy Authentication Required\r\n\r\n",
                "HTTP/1.0 502 Bad Gateway\r\n\r\n",
                "HTTP/1.1 200 Connection established\r\n",
                "",
        };
        for (String answer : answers) {
            // The answer also serves as the assertion message, so it names the case that failed to
            // throw.
            assertThrows(answer, IOException.class, () -> HttpProxyHandler.performConnect(
                    new ByteArrayInputStream(answer.getBytes(StandardCharsets.US_ASCII)),
                    new ByteArrayOutputStream(), NO_AUTH, "host", 80));
        }
    }
}
