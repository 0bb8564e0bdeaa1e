package com.github.pribevel.vpn;

import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

/**
 * SOCKS5 UDP ASSOCIATE session.
 *
 * Implements the RFC 1928 UDP ASSOCIATE flow:
 * <ol>
 *   <li>TCP control connection to the proxy (with username/password auth if needed)</li>
 *   <li>UDP ASSOCIATE request – proxy replies with a relay UDP address</li>
 *   <li>All UDP datagrams are wrapped/unwrapped with the SOCKS5 UDP header</li>
 *   <li>The control TCP connection is kept open to signal session teardown</li>
 * </ol>
 *
 * Each instance is tied to (and serves) a single destination host:port pair,
 * analogous to a TcpConnection for TCP traffic.
 *
 * <p>All sockets (the TCP control connection and the UDP channel) are passed to
 * {@link android.net.VpnService#protect(Socket)} / {@code protect(DatagramSocket)}
 * so that traffic flows through the proxy rather than being looped back through
 * the TUN interface.
 */
public class Socks5UdpAssociate {

    private static final String TAG = "Socks5UdpAssoc";

    // SOCKS5 constants
    private static final byte SOCKS_VERSION = 0x05;
    private static final byte AUTH_NONE = 0x00;
    private static final byte AUTH_USERNAME_PASSWORD = 0x02;
    private static final byte AUTH_NO_ACCEPTABLE = (byte) 0xFF;
    private static final byte CMD_UDP_ASSOCIATE = 0x03;

    /**
     * SOCKS5 UDP datagram header length wrapping an IPv4-addressed payload:
     * RSV(2) + FRAG(1) + ATYP(1) + DST.ADDR(4) + DST.PORT(2) = 10 bytes.
     */
    static final int UDP_HEADER_IPV4_LEN = 10;

    /** TCP control connection to the SOCKS5 proxy. Kept open to detect teardown. */
    private final Socket controlSocket;

    /** UDP channel used to exchange datagrams with the proxy's relay address. */
    private final DatagramChannel udpChannel;

    /** Destination IP (as a 32-bit int) of the traffic this session serves. */
    private final int dstIp;

    /** Destination port of the traffic this session serves. */
    private final int dstPort;

    private Socks5UdpAssociate(Socket controlSocket, DatagramChannel udpChannel,
                               int dstIp, int dstPort) {
        this.controlSocket = controlSocket;
        this.udpChannel = udpChannel;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    // -------------------------------------------------------------------------
    // Factory
    // -------------------------------------------------------------------------

    /**
     * Opens a SOCKS5 UDP ASSOCIATE session.
     *
     * <p>The TCP control connection and the UDP channel are both protected via
     * {@link android.net.VpnService#protect(Socket)} / {@code protect(DatagramSocket)}
     * before any network I/O.
     *
     * @param vpnService the VPN service used to protect sockets
     * @param config     SOCKS5 proxy credentials
     * @param dstIp      destination IP this association will serve
     * @param dstPort    destination port this association will serve
     * @param timeoutMs  connect + read timeout for the TCP control connection
     * @return an open, ready-to-use {@code Socks5UdpAssociate}
     * @throws IOException if the handshake or UDP ASSOCIATE command fails
     */
    public static Socks5UdpAssociate create(VpnService vpnService,
                                            ProxyConfig config,
                                            int dstIp, int dstPort,
                                            int timeoutMs) throws IOException {
        // ── 1. TCP control connection ────────────────────────────────────────
        Socket ctrl = new Socket();
        ctrl.bind(new InetSocketAddress(0));
        if (!vpnService.protect(ctrl)) {
            ctrl.close();
            throw new IOException("SOCKS5 UDP: protect() failed for control socket");
        }
        ctrl.setSoTimeout(timeoutMs);
        ctrl.connect(new InetSocketAddress(config.getHost(), config.getPort()), timeoutMs);

        DatagramChannel udpCh = null;
        try {
            InputStream in = ctrl.getInputStream();
            OutputStream out = ctrl.getOutputStream();

            // ── 2. Authentication ────────────────────────────────────────────
            performAuthNegotiation(in, out, config);

            // ── 3. UDP ASSOCIATE request ─────────────────────────────────────
            // Send all-zeros bind address (client doesn't know its addr yet)
            out.write(new byte[]{
                    SOCKS_VERSION, CMD_UDP_ASSOCIATE, 0x00,
                    0x01,               // ATYP = IPv4
                    0x00, 0x00, 0x00, 0x00,   // DST.ADDR = 0.0.0.0
                    0x00, 0x00          // DST.PORT = 0
            });
            out.flush();

            // ── 4. Read UDP ASSOCIATE reply ──────────────────────────────────
            byte[] resp = readExact(in, 4);   // VER REP RSV ATYP
            if (resp[0] != SOCKS_VERSION) {
                throw new IOException("SOCKS5 UDP: unexpected VER in response: " + (resp[0] & 0xFF));
            }
            if (resp[1] != 0x00) {
                throw new IOException("SOCKS5 UDP: UDP ASSOCIATE rejected, REP=" + (resp[1] & 0xFF));
            }

            // Parse the relay (BND.ADDR / BND.PORT)
            InetSocketAddress relayAddr = readSocksAddress(in, resp[3], config.getHost());

            // ── 5. Open and protect the UDP channel ──────────────────────────
            udpCh = DatagramChannel.open();
            udpCh.configureBlocking(false);
            // Bind to any local port before protecting
            udpCh.socket().bind(new InetSocketAddress(0));
            if (!vpnService.protect(udpCh.socket())) {
                throw new IOException("SOCKS5 UDP: protect() failed for UDP channel");
            }
            // Connect the channel to the proxy's relay address so we can use
            // write()/read() (no per-packet address needed)
            udpCh.connect(relayAddr);

            Log.d(TAG, "UDP ASSOCIATE OK relay=" + relayAddr
                    + " dst=" + ipToString(dstIp) + ":" + dstPort);

            return new Socks5UdpAssociate(ctrl, udpCh, dstIp, dstPort);

        } catch (IOException e) {
            if (udpCh != null) try { udpCh.close(); } catch (IOException ignored) {}
            try { ctrl.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Sends a UDP datagram through the SOCKS5 proxy.
     *
     * <p>The payload is wrapped in the RFC 1928 UDP datagram header before being
     * sent to the proxy's relay address.
     *
     * @param data raw UDP payload bytes (without any SOCKS5 header)
     * @throws IOException on I/O error
     */
    public void send(byte[] data) throws IOException {
        // Build: RSV(2) + FRAG(1) + ATYP(1) + DST.ADDR(4) + DST.PORT(2) + DATA
        ByteBuffer buf = ByteBuffer.allocate(UDP_HEADER_IPV4_LEN + data.length);
        buf.put((byte) 0x00); buf.put((byte) 0x00); // RSV
        buf.put((byte) 0x00);                        // FRAG
        buf.put((byte) 0x01);                        // ATYP = IPv4
        buf.put((byte) (dstIp >> 24));
        buf.put((byte) (dstIp >> 16));
        buf.put((byte) (dstIp >> 8));
        buf.put((byte) dstIp);
        buf.put((byte) (dstPort >> 8));
        buf.put((byte) dstPort);
        buf.put(data);
        ((Buffer) buf).flip();
        udpChannel.write(buf);
    }

    /**
     * Returns the non-blocking UDP channel used to receive response datagrams.
     * The caller should call {@link #parseResponse(ByteBuffer)} on the datagrams
     * it reads from this channel.
     */
    public DatagramChannel getUdpChannel() {
        return udpChannel;
    }

    /** Returns {@code true} if both the UDP channel and the TCP control connection are open. */
    public boolean isOpen() {
        return udpChannel.isOpen() && !controlSocket.isClosed();
    }

    /** Closes the UDP channel and the TCP control connection. */
    public void close() {
        try { udpChannel.close(); } catch (IOException ignored) {}
        try { controlSocket.close(); } catch (IOException ignored) {}
    }

    // -------------------------------------------------------------------------
    // Static response parsing
    // -------------------------------------------------------------------------

    /**
     * Parses a raw UDP datagram received from the SOCKS5 proxy and strips the
     * SOCKS5 UDP request header.
     *
     * @param buf raw bytes read from the UDP channel, positioned at the start
     *            of the datagram with the limit set to the number of valid bytes
     * @return a {@link UdpResponse} with the source address and payload, or {@code null}
     *         if the datagram is malformed or uses an unsupported address type
     */
    public static UdpResponse parseResponse(ByteBuffer buf) {
        if (buf.remaining() < 4) return null;
        buf.get(); // RSV
        buf.get(); // RSV
        byte frag = buf.get();
        if (frag != 0) return null; // fragmented datagrams not supported

        byte atyp = buf.get();
        switch (atyp) {
            case 0x01: { // IPv4
                if (buf.remaining() < 6) return null;
                int srcIp = buf.getInt();
                int srcPort = buf.getShort() & 0xFFFF;
                if (buf.remaining() <= 0) return null;
                byte[] data = new byte[buf.remaining()];
                buf.get(data);
                return new UdpResponse(srcIp, srcPort, data);
            }
            case 0x03: { // Domain name (unlikely but handle gracefully)
                if (buf.remaining() < 1) return null;
                int len = buf.get() & 0xFF;
                if (buf.remaining() < len + 2) return null;
                ((Buffer) buf).position(buf.position() + len + 2); // skip domain + port
                return null; // cannot translate domain without DNS; skip
            }
            case 0x04: { // IPv6
                if (buf.remaining() < 18) return null;
                ((Buffer) buf).position(buf.position() + 16 + 2); // skip addr + port
                return null; // IPv6 not mapped to our 32-bit int representation
            }
            default:
                return null;
        }
    }

    // -------------------------------------------------------------------------
    // Inner types
    // -------------------------------------------------------------------------

    /**
     * A response datagram decoded from a SOCKS5 UDP reply.
     */
    public static class UdpResponse {
        /** Source IP address in network byte order, packed as a 32-bit int. */
        public final int srcIp;
        /** Source port. */
        public final int srcPort;
        /** UDP payload bytes (SOCKS5 UDP header stripped). */
        public final byte[] data;

        UdpResponse(int srcIp, int srcPort, byte[] data) {
            this.srcIp = srcIp;
            this.srcPort = srcPort;
            this.data = data;
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Performs the SOCKS5 auth-method selection and optional username/password exchange. */
    private static void performAuthNegotiation(InputStream in, OutputStream out,
                                               ProxyConfig config) throws IOException {
        boolean needAuth = config.hasAuth();

        // Send method selection
        if (needAuth) {
            out.write(new byte[]{SOCKS_VERSION, 0x02, AUTH_NONE, AUTH_USERNAME_PASSWORD});
        } else {
            out.write(new byte[]{SOCKS_VERSION, 0x01, AUTH_NONE});
        }
        out.flush();

        // Read server's response
        byte[] resp = readExact(in, 2);
        if (resp[0] != SOCKS_VERSION) {
            throw new IOException("SOCKS5: invalid VER in auth response: " + (resp[0] & 0xFF));
        }
        if (resp[1] == AUTH_NO_ACCEPTABLE) {
            throw new IOException("SOCKS5: no acceptable auth method");
        }

        if (resp[1] == AUTH_USERNAME_PASSWORD) {
            if (!needAuth) {
                throw new IOException("SOCKS5: server requires auth but no credentials provided");
            }
            // RFC 1929 – sub-negotiation
            byte[] user = config.getUsername().getBytes(StandardCharsets.UTF_8);
            byte[] pass = config.getPassword().getBytes(StandardCharsets.UTF_8);

            byte[] req = new byte[3 + user.length + pass.length];
            req[0] = 0x01; // sub-negotiation version
            req[1] = (byte) user.length;
            System.arraycopy(user, 0, req, 2, user.length);
            req[2 + user.length] = (byte) pass.length;
            System.arraycopy(pass, 0, req, 3 + user.length, pass.length);
            out.write(req);
            out.flush();

            byte[] authResult = readExact(in, 2);
            if (authResult[1] != 0x00) {
                throw new IOException("SOCKS5: username/password authentication failed");
            }
        }
    }

    /**
     * Reads a SOCKS5-encoded address (ATYP + ADDR + PORT) from the stream.
     *
     * @param in           input stream positioned after the ATYP byte
     * @param atyp         already-read ATYP byte
     * @param fallbackHost used when ATYP=0x04 (IPv6) or when ADDR is 0.0.0.0
     *                     (common in UDP ASSOCIATE replies)
     */
    private static InetSocketAddress readSocksAddress(InputStream in, byte atyp,
                                                      String fallbackHost) throws IOException {
        String host;
        int port;
        switch (atyp) {
            case 0x01: { // IPv4
                byte[] addr = readExact(in, 4);
                byte[] pb = readExact(in, 2);
                port = ((pb[0] & 0xFF) << 8) | (pb[1] & 0xFF);
                if (addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0) {
                    host = fallbackHost;
                } else {
                    host = (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "."
                            + (addr[2] & 0xFF) + "." + (addr[3] & 0xFF);
                }
                break;
            }
            case 0x03: { // Domain
                int lenByte = in.read();
                if (lenByte < 0) throw new IOException("SOCKS5: unexpected EOF reading domain length");
                byte[] dom = readExact(in, lenByte);
                byte[] pb = readExact(in, 2);
                port = ((pb[0] & 0xFF) << 8) | (pb[1] & 0xFF);
                host = new String(dom, StandardCharsets.UTF_8);
                break;
            }
            case 0x04: { // IPv6
                readExact(in, 16); // discard raw bytes; we fall back to fallbackHost
                byte[] pb = readExact(in, 2);
                port = ((pb[0] & 0xFF) << 8) | (pb[1] & 0xFF);
                host = fallbackHost;
                break;
            }
            default:
                throw new IOException("SOCKS5: unknown ATYP in UDP ASSOCIATE response: " + atyp);
        }
        return new InetSocketAddress(host, port);
    }

    /** Reads exactly {@code n} bytes or throws {@link IOException} on premature EOF. */
    private static byte[] readExact(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0, r;
        while (off < n) {
            r = in.read(buf, off, n - off);
            if (r < 0) {
                throw new IOException("SOCKS5: unexpected EOF reading " + n + " bytes");
            }
            off += r;
        }
        return buf;
    }

    private static String ipToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF)
                + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
