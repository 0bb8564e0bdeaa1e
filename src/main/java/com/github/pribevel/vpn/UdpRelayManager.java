/*
 * Relays UDP datagrams read from a VPN TUN device to their destinations and writes the replies
 * back to the TUN as IP packets. relay parses each IPv4/UDP packet and looks up a session keyed by
 * its address 4-tuple. A new session is handed to a pooled setup thread, which opens either a
 * SOCKS5 UDP association or a protected direct DatagramChannel; payloads that arrive meanwhile
 * wait in the session's queue until markReady flushes them. One selector thread reads replies from
 * every registered channel, rebuilds them with IpPacketHelper and writes them to tunOut, and both
 * that thread and relay evict idle or FAILED sessions. start must run before relay, or new
 * sessions are never set up and stay PENDING until they expire.
 */
package com.github.pribevel.vpn;

import android.net.VpnService;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages non-blocking UDP relay sessions via SOCKS5 UDP ASSOCIATE or direct DatagramChannel.
 *
 * One UdpSession per 4-tuple (srcIp, srcPort, dstIp, dstPort).
 * Packets arriving during session setup are queued and flushed once the relay is ready.
 */
public class UdpRelayManager {
    private static final String TAG = "UdpRelay";
    private static final int    RECV_BUFFER_SIZE      = 65535;
    /**
     * A session with no send and no received reply for more than 120 s counts as expired.
     */
    private static final long   SESSION_TIMEOUT_MS    = 120_000L;
    /**
     * When the map reaches this size, relay sweeps expired sessions before deciding whether to
     * drop a packet for a new tuple.
     */
    private static final int    MAX_SESSIONS          = 128;
    private static final int    MAX_PENDING_PACKETS   = 32;   // per-session queue cap
    /**
     * Passed in milliseconds to Socks5UdpAssociate.create as the limit for the association
     * handshake.
     */
    private static final int    SOCKS5_SETUP_TIMEOUT_MS = 5_000;

    /**
     * PENDING until setup finishes, READY after markReady, FAILED after a setup failure or close;
     * relay and evictExpired remove FAILED sessions.
     */
    private enum SessionState { PENDING, READY, FAILED }

    private final VpnService  vpnService;
    private final FileOutputStream tunOut;
    private final ProxyConfig proxyConfig;
    private final DnsCache dnsCache;
    /**
     * Keys come from buildKey. The map is shared by the thread calling relay, the setup threads
     * and the selector thread.
     */
    private final ConcurrentHashMap<String, UdpSession> sessions = new ConcurrentHashMap<>();

    /**
     * These fields are volatile because stop may run on a different thread from the selector loop
     * and the setup tasks that read them.
     */
    private volatile Selector selector;
    private volatile Thread selectorThread;
    private volatile boolean running;
    private ExecutorService setupExecutor;

    public UdpRelayManager(VpnService vpnService, FileOutputStream tunOut, ProxyConfig proxyConfig,
                           DnsCache dnsCache) {
        this.vpnService  = vpnService;
        this.tunOut      = tunOut;
        this.proxyConfig = proxyConfig;
        this.dnsCache    = dnsCache;
    }

    public void start() throws IOException {
        // The selector is opened before the thread starts, so selectorLoop never sees it null.
        this.selector  = Selector.open();
        this.running   = true;
        this.setupExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "udp-setup");
            t.setDaemon(true);
            return t;
        });
        this.selectorThread = new Thread(this::selectorLoop, "udp-relay-selector");
        selectorThread.setDaemon(true);
        selectorThread.start();
    }

    public void stop() {
        // Clearing running lets selectorLoop leave its loop once select returns, and closing the
        // selector last wakes a blocked select.
        running = false;
        ExecutorService exec = setupExecutor;
        if (exec != null) { exec.shutdownNow(); setupExecutor = null; }
        Thread t = selectorThread;
        if (t != null) t.interrupt();
        for (UdpSession s : sessions.values()) s.close();
        sessions.clear();
        Selector sel = selector;
        if (sel != null) {
            try { sel.close(); } catch (IOException ignored) {}
        }
    }

    // ------------------------------------------------------------------ public API

    /**
     * Relay a UDP packet from the TUN fd.
     *
     * If the session is being set up, payload is queued and flushed when READY.
     * If above the concurrency limit, the packet is dropped.
     */
    public void relay(ByteBuffer packet, int ipHeaderLen, int totalLen) {
        // The packet must hold at least the 8-byte UDP header after the IP header. IPv4 is
        // assumed, since addresses are read at fixed offsets 12 and 16.
        if (packet.limit() < ipHeaderLen + 8) return;

        int srcIp   = packet.getInt(12);
        int dstIp   = packet.getInt(16);
        // Ports are big-endian 16-bit values; for example, bytes 0x00 0x35 give port 53.
        int srcPort = ((packet.get(ipHeaderLen) & 0xFF) << 8) | (packet.get(ipHeaderLen + 1) & 0xFF);
        int dstPort = ((packet.get(ipHeaderLen + 2) & 0xFF) << 8) | (packet.get(ipHeaderLen + 3) & 0xFF);

        int dataOffset = ipHeaderLen + 8;
        // This uses the caller's totalLen, not the buffer limit. For example, totalLen 60 with
        // ipHeaderLen 20 gives dataOffset 28 and 32 payload bytes. Empty datagrams are ignored.
        int dataLength = totalLen - dataOffset;
        if (dataLength <= 0) return;

        byte[] data = new byte[dataLength];
        ((Buffer) packet).position(dataOffset);
        packet.get(data);

        String key = buildKey(srcIp, srcPort, dstIp, dstPort);
        UdpSession session = sessions.get(key);

        if (session == null) {
            // At the cap, expired and FAILED sessions are swept first; the packet is dropped only
            // if none could be freed.
            if (sessions.size() >= MAX_SESSIONS) {
                evictExpired();
                if (sessions.size() >= MAX_SESSIONS) {
                    Log.w(TAG, "Max UDP sessions reached, dropping packet");
                    return;
                }
            }
            UdpSession newSession = new UdpSession(srcIp, srcPort, dstIp, dstPort);
            // The first payload is queued before the session is published, so the flush in
            // markReady sends it.
            newSession.enqueue(data);
            // The session is stored before setup is scheduled, so setup failure paths can remove
            // it by key.
            sessions.put(key, newSession);
            scheduleSetup(key, newSession);
            return;
        }

        switch (session.state) {
            case PENDING:
                if (session.pendingQueue.size() < MAX_PENDING_PACKETS) session.pendingQueue.offer(data);
                else Log.d(TAG, "Pending queue full for [" + key + "], dropping packet during setup");
                break;
            // The packet is discarded and the stale session removed, so the next packet for this
            // tuple starts a fresh session.
            case FAILED:
                sessions.remove(key);
                session.close();
                break;
            default:
                // READY sessions send at once; on a write error the session is torn down so a
                // later packet can rebuild it.
                try { session.send(data); } catch (IOException e) {
                    Log.w(TAG, "UDP relay write failed [" + key + "]: " + e.getMessage());
                    sessions.remove(key);
                    session.close();
                }
        }
    }

    // ------------------------------------------------------------------ session setup

    private void scheduleSetup(String key, UdpSession session) {
        ExecutorService exec = setupExecutor;
        if (exec == null || exec.isShutdown()) return;
        // The type is compared case-sensitively with "socks5". Any other type, or a null config,
        // gives direct relay.
        final boolean useSocks5 = proxyConfig != null && "socks5".equals(proxyConfig.getType());

        exec.execute(() -> {
            if (useSocks5) setupSocks5OrFallback(key, session);
            else           setupDirect(key, session);
        });
    }

    /**
     * On failure this falls back to direct relay with the same session object, so its queued
     * payloads are still delivered.
     */
    private void setupSocks5OrFallback(String key, UdpSession session) {
        try {
            Socks5UdpAssociate assoc = Socks5UdpAssociate.create(
                    vpnService, proxyConfig, session.dstIp, session.dstPort,
                    SOCKS5_SETUP_TIMEOUT_MS);
            // socks5 is set before channel; send prefers socks5 whenever it is non-null.
            session.socks5  = assoc;
            session.channel = assoc.getUdpChannel();
            registerWithSelector(session.channel, session);
            markReady(key, session);
        } catch (IOException e) {
            Log.w(TAG, "SOCKS5 UDP ASSOCIATE failed (" + e.getMessage()
                    + "), falling back to direct relay for [" + key + "]");
            setupDirect(key, session);
        }
    }

    private void setupDirect(String key, UdpSession session) {
        try {
            DatagramChannel ch = DatagramChannel.open();
            session.channel = ch;
            ch.configureBlocking(false);
            // Port 0 binds the socket to an ephemeral local port.
            ch.socket().bind(new InetSocketAddress(0));

            // protect keeps this socket's traffic outside the VPN, so it does not loop back into
            // the TUN. If that fails, the session and its queued payloads are dropped.
            if (!vpnService.protect(ch.socket())) {
                ch.close();
                Log.w(TAG, "protect() failed for direct UDP [" + key + "], dropping session");
                session.state = SessionState.FAILED;
                sessions.remove(key);
                return;
            }

            // Connecting fixes the single peer, so writes need no address and reads return only
            // that peer's datagrams.
            ch.connect(new InetSocketAddress(ipToString(session.dstIp), session.dstPort));
            registerWithSelector(ch, session);
            markReady(key, session);

        } catch (IOException e) {
            Log.w(TAG, "Direct UDP session setup failed [" + key + "]: " + e.getMessage());
            session.close();
            session.state = SessionState.FAILED;
            sessions.remove(key);
        }
    }

    private void registerWithSelector(DatagramChannel ch, UdpSession session) {
        Selector sel = this.selector;
        if (sel == null || !sel.isOpen()) return;
        try {
            // Waking the selector makes a blocked select return, so that register on this setup
            // thread is not held for the rest of the one-second select.
            sel.wakeup();
            ch.register(sel, SelectionKey.OP_READ, session);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register UDP channel with selector: " + e.getMessage());
        }
    }

    private void markReady(String key, UdpSession session) {
        // READY is set before draining, so relay calls that arrive after this send directly
        // instead of queueing.
        session.state = SessionState.READY;
        byte[] pending;
        // The queue drains in FIFO order. The first send failure removes the session and discards
        // what remains.
        while ((pending = session.pendingQueue.poll()) != null) {
            try { session.send(pending); } catch (IOException e) {
                Log.w(TAG, "Error flushing pending UDP packet [" + key + "]: " + e.getMessage());
                sessions.remove(key);
                session.close();
                return;
            }
        }
    }

    // ------------------------------------------------------------------ selector loop

    private void selectorLoop() {
        // One 65535-byte buffer, the largest UDP payload size, is reused for every read on this
        // thread.
        ByteBuffer recvBuf = ByteBuffer.allocate(RECV_BUFFER_SIZE);

        while (running) {
            try {
                // With the one-second timeout, running is rechecked and eviction runs about once a
                // second even when there is no traffic.
                int ready = selector.select(1_000L);
                if (ready > 0) {
                    Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();
                    while (keyIter.hasNext()) {
                        SelectionKey selKey = keyIter.next();
                        // Selected keys stay in the set until removed, so each is removed here to
                        // avoid handling it again on the next select.
                        keyIter.remove();

                        if (!selKey.isValid() || !selKey.isReadable()) continue;

                        UdpSession session = (UdpSession) selKey.attachment();
                        if (session == null) continue;

                        ((Buffer) recvBuf).clear();
                        try {
                            // A read returns one datagram, and any bytes beyond the buffer are
                            // discarded.
                            int n = ((DatagramChannel) selKey.channel()).read(recvBuf);
                            if (n > 0) {
                                ((Buffer) recvBuf).flip();
                                session.touch();
                                handleResponse(session, recvBuf);
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "UDP relay read error: " + e.getMessage());
                            // Cancelling stops selection of this channel; the session itself stays
                            // in the map until it is evicted.
                            selKey.cancel();
                        }
                    }
                }
                evictExpired();
            } catch (IOException e) {
                if (running) Log.w(TAG, "Selector error", e);
            }
        }
    }

    private void handleResponse(UdpSession session, ByteBuffer buf) {
        int    srcIp, srcPort;
        byte[] responseData;

        // SOCKS5 replies carry a header naming the real sender, and parseResponse strips it; a
        // null result means the reply is dropped.
        if (session.socks5 != null) {
            Socks5UdpAssociate.UdpResponse resp = Socks5UdpAssociate.parseResponse(buf);
            if (resp == null) return;
            srcIp = resp.srcIp;
            srcPort = resp.srcPort;
            responseData = resp.data;
        } else {
            // The direct channel is connected, so every reply comes from the session's original
            // destination.
            srcIp   = session.dstIp;
            srcPort = session.dstPort;
            responseData = new byte[buf.remaining()];
            buf.get(responseData);
        }
        // A DNS answer repeats its question, so it is its own cache key.
        if (srcPort == 53) dnsCache.put(responseData, responseData);

        try {
            // Source and destination are swapped, so the reply appears to come from the remote
            // peer and goes to the app's original address and port.
            ByteBuffer respPacket = IpPacketHelper.buildUdpResponse(
                    srcIp, session.srcIp, srcPort, session.srcPort, responseData);
            // Locking tunOut keeps each packet whole against other writes made under the same
            // lock.
            synchronized (tunOut) {
                tunOut.write(respPacket.array(), 0, respPacket.limit());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to write UDP response to TUN: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ maintenance

    private void evictExpired() {
        // The ConcurrentHashMap iterator tolerates concurrent puts from relay and supports removal
        // while iterating.
        Iterator<Map.Entry<String, UdpSession>> iter = sessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, UdpSession> entry = iter.next();
            UdpSession s = entry.getValue();
            if (s.state == SessionState.FAILED || s.isExpired()) {
                s.close();
                iter.remove();
            }
        }
    }

    private static String ipToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    private static String buildKey(int srcIp, int srcPort, int dstIp, int dstPort) {
        return ipToString(srcIp) + ":" + srcPort + "->" + ipToString(dstIp) + ":" + dstPort;
    }

    // ------------------------------------------------------------------ session

    private static class UdpSession {
        /**
         * The setup thread writes these fields while the relay and selector threads read them, so
         * they are volatile.
         */
        volatile DatagramChannel     channel;
        volatile Socks5UdpAssociate  socks5;
        volatile SessionState        state = SessionState.PENDING;
        final    Queue<byte[]> pendingQueue = new ConcurrentLinkedQueue<>();

        volatile long lastActivityMs = System.currentTimeMillis();

        final int srcIp, srcPort, dstIp, dstPort;

        UdpSession(int srcIp, int srcPort, int dstIp, int dstPort) {
            this.srcIp   = srcIp;
            this.srcPort = srcPort;
            this.dstIp   = dstIp;
            this.dstPort = dstPort;
        }

        void enqueue(byte[] data) {
            // Beyond the cap, payloads are silently dropped.
            if (pendingQueue.size() < MAX_PENDING_PACKETS) pendingQueue.offer(data);
        }

        void send(byte[] data) throws IOException {
            // If neither socks5 nor channel is set, nothing is sent, but the session is still
            // touched.
            if (socks5 != null) socks5.send(data);
            else if (channel != null) channel.write(ByteBuffer.wrap(data));
            touch();
        }

        void touch() { lastActivityMs = System.currentTimeMillis(); }

        /**
         * For example, a last activity 121 s ago exceeds the 120 s timeout, so the session is
         * expired.
         */
        boolean isExpired() { return System.currentTimeMillis() - lastActivityMs > SESSION_TIMEOUT_MS; }

        void close() {
            // FAILED is set first so that concurrent relay calls stop using the session. Nulling
            // the references makes repeated calls harmless.
            state = SessionState.FAILED;
            Socks5UdpAssociate s = socks5;
            if (s != null) { s.close(); socks5 = null; }
            DatagramChannel ch = channel;
            if (ch != null) { try { ch.close(); } catch (IOException ignored) {} channel = null; }
        }
    }
}
