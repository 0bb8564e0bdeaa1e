/*
 * Tests the VPN's packet rules one at a time. A TcpConnection tunnels through a local HTTP CONNECT
 * proxy, and only in-order bytes should reach the proxy, with acks written to a file that stands
 * in for the TUN. A DnsCache should keep successful answers for a floor period and drop NXDOMAIN.
 * IpPacketHelper packets should carry valid checksums, and SOCKS5 UDP replies should be unwrapped
 * or rejected. The tests share only the two address constants and the per-test temporary folder.
 */
package com.github.pribevel.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules under the VPN jobs: TCP sequencing, DNS caching, checksums, SOCKS5 UDP replies. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    private static final int APP_IP = 0x0A080002;
    private static final int SERVER_IP = 0x01020304;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tcpForwardsOnlyInOrderSegments() throws Exception {
        File written = folder.newFile();
        // The proxy should see the CONNECT request, then the first 10 zero bytes, then "xyz"; the
        // retransmit and the segment after the gap add nothing.
        byte[] expected = ("CONNECT 1.2.3.4:80 HTTP/1.1\r\nHost: 1.2.3.4:80\r\n\r\n"
                + "\0\0\0\0\0\0\0\0\0\0xyz").getBytes(StandardCharsets.US_ASCII);
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             FileOutputStream tunOut = new FileOutputStream(written)) {
            // The proxy first answers 200 so the tunnel opens, then reads exactly expected.length
            // bytes; it blocks if fewer arrive, hence the 10-second wait on get.
            FutureTask<byte[]> forwarded = new FutureTask<>(() -> {
                try (Socket client = proxy.accept()) {
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return client.getInputStream().readNBytes(expected.length);
                }
            });
            new Thread(forwarded).start();
            TcpConnection connection = new TcpConnection(Robolectric.buildService(PribeVelVpnService.class).get(),
                    new ProxyConfig("http", "127.0.0.1", proxy.getLocalPort(), null, null), "1.2.3.4", 80,
                    APP_IP, 40000, SERVER_IP, tunOut);
            connection.connect();
            // The SYN carries sequence 1000, so the first data byte expected is 1001.
            connection.sendSynAck(IpPacketHelper.buildTcpControlPacket(APP_IP, SERVER_IP, 40000, 80,
                    1000, 0, IpPacketHelper.FLAG_SYN), 20);
            connection.sendData(new byte[10], 1001); // in order
            connection.sendData(new byte[10], 1001); // retransmit
            connection.sendData(new byte[5], 1020);  // after a gap
            connection.sendData("xyz".getBytes(StandardCharsets.US_ASCII), 1011); // in order
            assertArrayEquals(expected, forwarded.get(10, TimeUnit.SECONDS));
            connection.close();
        }
        // SYN-ACK, then one ACK per segment; a FIN may follow once the proxy hangs up
        ByteBuffer packets = ByteBuffer.wrap(Files.readAllBytes(written.toPath()));
        int[] acks = new int[5];
        for (int i = 0; i < acks.length; i++) {
            // Each packet written is 40 bytes, a 20-byte IP header and a 20-byte TCP header with
            // no payload, so the ack number sits at 20 + 8 = 28.
            acks[i] = packets.getInt(i * 40 + 28);
        }
        // Traced: the SYN-ACK acks 1001; 10 bytes at 1001 give 1011; the retransmit and the gap
        // segment at 1020 both leave it at 1011; "xyz" at 1011 gives 1014.
        assertArrayEquals(new int[]{1001, 1011, 1011, 1011, 1014}, acks);
    }

    private static byte[] dnsAnswer(int id, int rcode, int ttl) {
        // 12 header bytes + 18 question bytes + 16 answer bytes = 46.
        ByteBuffer answer = ByteBuffer.allocate(46);
        // 0x8180 marks a response with recursion desired and available; the low bits take rcode.
        answer.putShort((short) id).putShort((short) (0x8180 | rcode)).putShort((short) 1)
                .putShort((short) 1).putInt(0);
        answer.put(new byte[]{7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1});
        // 0xC00C is a compression pointer to the name at offset 12; the record is type A, class
        // IN, with SERVER_IP as its 4 data bytes.
        answer.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(ttl)
                .putShort((short) 4).putInt(SERVER_IP);
        return answer.array();
    }

    @Test
    @Config(instrumentedPackages = "com.github.pribevel.vpn")
    public void dnsCacheKeepsSuccessfulAnswersForAtLeastThirtySeconds() {
        DnsCache cache = new DnsCache();
        byte[] answer = dnsAnswer(0x1111, 0, 10);
        cache.put(answer, answer);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        byte[] cached = cache.get(dnsAnswer(0x2222, 0, 0));
        assertNotNull(cached);
        assertEquals(0x2222, ByteBuffer.wrap(cached).getShort() & 0xFFFF);
        // After 31 seconds in all, the entry is gone, although its TTL was only 10: the floor is
        // 30 seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertNull(cache.get(answer));

        // rcode 3 is NXDOMAIN; even with a 600-second TTL it is not cached.
        byte[] nxdomain = dnsAnswer(0x3333, 3, 600);
        cache.put(nxdomain, nxdomain);
        assertNull(cache.get(nxdomain));
    }

    /**
     * Adds big-endian 16-bit words from from to to, padding an odd last byte with zero, then folds
     * carries back in; a range whose checksum is correct sums to 0xFFFF.
     */
    private static int onesComplementSum(ByteBuffer packet, int from, int to, long start) {
        long sum = start;
        for (int i = from; i < to; i += 2) {
            sum += ((packet.get(i) & 0xFF) << 8) | (i + 1 < to ? packet.get(i + 1) & 0xFF : 0);
        }
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    @Test
    public void packetChecksumsVerify() {
        ByteBuffer syn = IpPacketHelper.buildTcpControlPacket(APP_IP, SERVER_IP, 40000, 80, 7, 0,
                IpPacketHelper.FLAG_SYN);
        ByteBuffer[] packets = {
                IpPacketHelper.buildTcpDataPacket(SERVER_IP, APP_IP, 80, 40000, 1, 8, new byte[]{1, 2, 3}),
                IpPacketHelper.buildTcpResponse(syn, 20, IpPacketHelper.FLAG_SYN | IpPacketHelper.FLAG_ACK, null),
        };
        for (ByteBuffer packet : packets) {
            // Assumes a 20-byte IP header with no options.
            int tcpLength = packet.limit() - 20;
            // Seeds the TCP sum with the pseudo-header: both addresses (bytes 12 to 20), protocol
            // 6 and the TCP length.
            long pseudoHeader = onesComplementSum(packet, 12, 20, 6 + tcpLength);
            assertEquals(0xFFFF, onesComplementSum(packet, 0, 20, 0));
            assertEquals(0xFFFF, onesComplementSum(packet, 20, packet.limit(), pseudoHeader));
        }
        ByteBuffer synAck = packets[1];
        assertEquals(SERVER_IP, synAck.getInt(12));
        assertEquals(80, synAck.getShort(20));
        // The SYN-ACK swaps the endpoints and acks the SYN's sequence 7 + 1 = 8.
        assertEquals(8, synAck.getInt(28));
        assertEquals(0xFFFF, onesComplementSum(
                IpPacketHelper.buildUdpResponse(SERVER_IP, APP_IP, 53, 40000, new byte[5]), 0, 20, 0));
    }

    @Test
    public void socks5UdpRepliesAreUnwrapped() {
        Socks5UdpAssociate.UdpResponse response = Socks5UdpAssociate.parseResponse(ByteBuffer.wrap(
                new byte[]{0, 0, 0, 1, 1, 2, 3, 4, 0, 53, 9, 8}));
        assertEquals(SERVER_IP, response.srcIp);
        assertEquals(53, response.srcPort);
        assertArrayEquals(new byte[]{9, 8}, response.data);

        // These are rejected for a nonzero FRAG, a domain-name ATYP 3, an empty payload and a
        // header cut short.
        byte[][] dropped = {
                {0, 0, 1, 1, 1, 2, 3, 4, 0, 53, 9},  // fragment
                {0, 0, 0, 3, 1, 'a', 0, 53, 9},      // domain address
                {0, 0, 0, 1, 1, 2, 3, 4, 0, 53},     // no payload
                {0, 0, 0, 1, 1, 2},                  // truncated
        };
        for (byte[] datagram : dropped) {
            assertNull(Socks5UdpAssociate.parseResponse(ByteBuffer.wrap(datagram)));
        }
    }
}
