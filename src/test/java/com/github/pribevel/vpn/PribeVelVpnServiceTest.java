/*
 * End-to-end Robolectric tests that drive PribeVelVpnService through its TUN. Each test writes raw
 * IPv4 packets built with IpPacketHelper into tun and reads the packets the service writes back.
 * Loopback servers act as destinations: an HTTP responder, a UDP echo and a DNS responder. They
 * are kept in servers so that stop closes them after the service is destroyed. Proxies on fixed
 * local ports are used as given: 1080 and 8888 without credentials, 8889 with credentials, and
 * 1081 one that refuses UDP ASSOCIATE. The cases cover TCP through SOCKS5 and HTTP CONNECT, data
 * sent first by the server, the three UDP paths, socket cleanup after a failed UDP setup, DNS
 * caching, and an RST for an unreachable proxy.
 */
package com.github.pribevel.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.github.pribevel.stubs.TunStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The VPN jobs end to end; needs the proxies of proxy/start.sh and root for the DNS port. */
@RunWith(RobolectricTestRunner.class)
public class PribeVelVpnServiceTest {
    private static final int APP_IP = 0x0A080002;
    private static final int LOCALHOST = 0x7F000001;
    private static final String BODY = "hello through the proxy";

    private final List<Closeable> servers = new ArrayList<>();
    private ServiceController<PribeVelVpnService> service;
    private TunStandIn tun;

    private void startVpn(String type, int port, String username, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PribeVelVpnService.class)
                .putExtra(PribeVelVpnService.EXTRA_PROXY_TYPE, type)
                .putExtra(PribeVelVpnService.EXTRA_PROXY_HOST, "127.0.0.1")
                .putExtra(PribeVelVpnService.EXTRA_PROXY_PORT, port)
                .putExtra(PribeVelVpnService.EXTRA_PROXY_USERNAME, username)
                .putExtra(PribeVelVpnService.EXTRA_PROXY_PASSWORD, password);
        // startCommand runs onStartCommand with flags 0 and start id 1, which starts the VPN on
        // the given proxy.
        service = Robolectric.buildService(PribeVelVpnService.class, intent).create().startCommand(0, 1);
        tun = TunStandIn.latest();
    }

    @After
    public void stop() throws IOException {
        if (service != null) {
            service.destroy();
        }
        for (Closeable server : servers) {
            server.close();
        }
    }

    /**
     * Answers every connection on an ephemeral loopback port with a fixed HTTP/1.0 200 and BODY,
     * then closes it. That close is what ends httpGet's loop with a FIN.
     */
    private int httpServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        daemon(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    // Counts the bytes of \r\n\r\n in order and drops back to 0 on any other byte;
                    // for example, "\r\nx" resets at the x. Four matches end the request head.
                    for (int state = 0; state < 4; ) {
                        int b = in.read();
                        state = b == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : 0;
                    }
                    client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + BODY)
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // accept fails once stop closes the server socket, and that failure ends the
                    // thread.
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** Echoes each datagram; on the DNS port it answers each A query with 1.2.3.4, TTL 60. */
    private DatagramSocket udpServer(int port) throws IOException {
        DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        servers.add(server);
        daemon(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                try {
                    server.receive(packet);
                    byte[] reply = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (port == 53) {
                        // The query is echoed with 16 bytes appended, so a DNS reply is always the
                        // query length plus 16, which the DNS test checks.
                        reply = Arrays.copyOf(reply, reply.length + 16);
                        reply[2] = (byte) 0x81;
                        reply[3] = (byte) 0x80;
                        reply[7] = 1;
                        ByteBuffer.wrap(reply, reply.length - 16, 16).put(new byte[]{
                                (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 1, 2, 3, 4});
                    }
                    server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits up to 15 s for the next packet the service writes to the TUN and fails the test if
     * none arrives.
     */
    private ByteBuffer read() throws IOException {
        ByteBuffer packet = tun.read(15000);
        assertNotNull("no packet from the VPN", packet);
        return packet;
    }

    /**
     * Assumes a 20-byte IP header, so the TCP flags byte is at 20 + 13.
     */
    private static int tcpFlags(ByteBuffer packet) {
        return packet.get(33) & 0xFF;
    }

    private String httpGet(int port) throws IOException {
        // The SYN carries client sequence 1000, so the SYN-ACK must acknowledge 1001 in the ack
        // field at offset 28.
        tun.write(IpPacketHelper.buildTcpControlPacket(APP_IP, LOCALHOST, 40000, port, 1000, 0,
                IpPacketHelper.FLAG_SYN));
        ByteBuffer synAck = read();
        assertEquals(IpPacketHelper.FLAG_SYN | IpPacketHelper.FLAG_ACK, tcpFlags(synAck));
        assertEquals(1001, synAck.getInt(28));
        // The request uses seq 1001 and acknowledges the server's initial sequence, read from
        // offset 24, plus one.
        tun.write(IpPacketHelper.buildTcpDataPacket(APP_IP, LOCALHOST, 40000, port, 1001,
                synAck.getInt(24) + 1, "GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
        StringBuilder reply = new StringBuilder();
        // The payload starts at 40, after the 20-byte IP and TCP headers. Segments are collected
        // until one carries FIN, and that segment's payload is not appended.
        for (ByteBuffer packet = read(); (tcpFlags(packet) & IpPacketHelper.FLAG_FIN) == 0; packet = read()) {
            reply.append(new String(packet.array(), 40, packet.limit() - 40, StandardCharsets.US_ASCII));
        }
        return reply.toString();
    }

    /**
     * buildUdpResponse is used here to build the outgoing datagram. The reply must reach APP_IP
     * with the ports swapped, and its payload starts after 28 header bytes.
     */
    private byte[] udp(int srcPort, int dstPort, byte[] payload) throws IOException {
        tun.write(IpPacketHelper.buildUdpResponse(APP_IP, LOCALHOST, srcPort, dstPort, payload));
        ByteBuffer reply = read();
        assertEquals(APP_IP, reply.getInt(16));
        assertEquals(dstPort, reply.getShort(20) & 0xFFFF);
        assertEquals(srcPort, reply.getShort(22) & 0xFFFF);
        return Arrays.copyOfRange(reply.array(), 28, reply.limit());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void tcpThroughSocks5() throws IOException {
        int port = httpServer();
        // 1080 is a SOCKS5 proxy used without credentials.
        startVpn("socks5", 1080, null, null);
        assertTrue(httpGet(port).endsWith("\r\n\r\n" + BODY));
    }

    @Test
    public void serverThatSpeaksFirstIsHeardAfterTheSynAck() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        // The server sends its banner right after accept, then blocks on read so the connection
        // stays open.
        daemon(() -> {
            try (Socket client = server.accept()) {
                client.getOutputStream().write("220 banner\r\n".getBytes(StandardCharsets.US_ASCII));
                client.getInputStream().read();
            } catch (IOException ignored) {
            }
        });
        startVpn("socks5", 1080, null, null);
        tun.write(IpPacketHelper.buildTcpControlPacket(APP_IP, LOCALHOST, 40002, server.getLocalPort(),
                9000, 0, IpPacketHelper.FLAG_SYN));
        ByteBuffer synAck = read();
        assertEquals(IpPacketHelper.FLAG_SYN | IpPacketHelper.FLAG_ACK, tcpFlags(synAck));
        ByteBuffer banner = read();
        // The banner follows the SYN-ACK with the next server sequence number and acknowledges the
        // client's SYN 9000 as 9001, although the client has sent no data.
        assertEquals(synAck.getInt(24) + 1, banner.getInt(24));
        assertEquals(9001, banner.getInt(28));
        assertEquals("220 banner\r\n",
                new String(banner.array(), 40, banner.limit() - 40, StandardCharsets.US_ASCII));
    }

    @Test
    public void tcpThroughHttpConnectWithAndWithoutAuth() throws IOException {
        int port = httpServer();
        startVpn("http", 8888, null, null);
        assertTrue(httpGet(port).endsWith("\r\n\r\n" + BODY));
        // The service is destroyed between runs because onStartCommand ignores a start while
        // running. 8889 is the proxy that takes the pribevel credentials.
        service.destroy();
        startVpn("http", 8889, "pribevel", "secret");
        assertTrue(httpGet(port).endsWith("\r\n\r\n" + BODY));
    }

    @Test
    public void udpThroughSocks5UdpAssociate() throws IOException {
        int port = udpServer(0).getLocalPort();
        startVpn("socks5", 1080, null, null);
        assertArrayEquals(new byte[]{1, 2, 3}, udp(42000, port, new byte[]{1, 2, 3}));
        // This log line shows the datagram went through the SOCKS5 association and not directly.
        assertTrue(logged("Socks5UdpAssoc", "UDP ASSOCIATE OK"));
    }

    @Test
    public void udpFallsBackToDirectWhenProxyRefusesUdpAssociate() throws IOException {
        int port = udpServer(0).getLocalPort();
        // The proxy on 1081 refuses UDP ASSOCIATE, so the echo must still arrive through the
        // direct relay.
        startVpn("socks5", 1081, null, null);
        assertArrayEquals(new byte[]{4, 5}, udp(42001, port, new byte[]{4, 5}));
        assertTrue(logged("UdpRelay", "falling back to direct relay"));
    }

    @Test
    public void udpRelayedDirectlyForHttpProxy() throws IOException {
        int port = udpServer(0).getLocalPort();
        startVpn("http", 8888, null, null);
        assertArrayEquals(new byte[]{6}, udp(42002, port, new byte[]{6}));
        // An HTTP proxy has no UDP mode, so no SOCKS5 association may be attempted at all.
        assertTrue(ShadowLog.getLogsForTag("Socks5UdpAssoc").isEmpty());
    }

    @Test
    public void failedDirectUdpSetupClosesItsSocket() throws Exception {
        startVpn("http", 8888, null, null);
        // Counts socket descriptors under /proc/self/fd before a datagram is sent to destination
        // port 0, which makes the direct relay's setup fail.
        long socketsBefore = openSockets();
        tun.write(IpPacketHelper.buildUdpResponse(APP_IP, LOCALHOST, 42003, 0, new byte[]{7}));
        // Polls the log for up to 100 × 50 ms = 5 s, because the setup runs off the test thread.
        for (int i = 0; i < 100 && !logged("UdpRelay", "setup failed"); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged("UdpRelay", "setup failed"));
        // An equal count means the socket opened for the failed setup was closed again.
        assertEquals(socketsBefore, openSockets());
    }

    private static long openSockets() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void dnsAnsweredFromCacheAfterServerStops() throws IOException {
        DatagramSocket dns = udpServer(53);
        startVpn("http", 8888, null, null);
        byte[] query = {0x11, 0x11, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};
        // The first query reaches the DNS server, and its answer is what the cache keeps.
        byte[] first = udp(43000, 53, query);
        assertEquals(query.length + 16, first.length);
        // With the server closed, a second answer can only come from the cache.
        dns.close();

        // A new transaction ID: the cached answer must carry 0x2222 in its first two bytes, while
        // every byte from index 2 on matches the first answer.
        query[0] = 0x22;
        query[1] = 0x22;
        byte[] second = udp(43001, 53, query);
        assertEquals(0x22, second[0]);
        assertEquals(0x22, second[1]);
        assertArrayEquals(Arrays.copyOfRange(first, 2, first.length),
                Arrays.copyOfRange(second, 2, second.length));
    }

    @Test
    public void unreachableProxyGetsRst() throws IOException {
        // Binding and then closing a socket yields a loopback port with nothing listening, so the
        // proxy connect is refused.
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int deadPort = unused.getLocalPort();
        unused.close();
        startVpn("socks5", deadPort, null, null);
        tun.write(IpPacketHelper.buildTcpControlPacket(APP_IP, LOCALHOST, 40001, 80, 5000, 0,
                IpPacketHelper.FLAG_SYN));
        ByteBuffer rst = read();
        // The failed connect produces RST|ACK, acknowledging the SYN's sequence 5000 as 5001.
        assertEquals(IpPacketHelper.FLAG_RST | IpPacketHelper.FLAG_ACK, tcpFlags(rst));
        assertEquals(5001, rst.getInt(28));
    }
}
