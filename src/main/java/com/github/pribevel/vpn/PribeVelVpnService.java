/*
 * Runs a VpnService that captures the device's IPv4 traffic through a TUN interface and forwards
 * it via an upstream proxy. onStartCommand builds a ProxyConfig from the intent extras, and
 * startVpn establishes the interface, starts the UDP relay and starts a daemon thread that loops
 * through readLoop and handlePacket. TCP flows are tracked in tcpConnections by a
 * source/destination key. A pure SYN creates a TcpConnection whose proxy connect runs on
 * connectExecutor; later segments go to that connection until FIN, RST or the idle sweep removes
 * it. UDP is answered from the DNS cache or handed to udpRelay, and the connections and relay all
 * receive the shared tunOut. stopVpn undoes startVpn and runs on revoke and on destroy.
 */
package com.github.pribevel.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 代理 VPN 服务
 * 从 TUN 读取设备的 IPv4 流量：TCP 经上游代理转发，UDP 经 UdpRelayManager 转发，DNS 优先从缓存应答
 */
public class PribeVelVpnService extends VpnService {
    private static final String TAG = "PribeVelVpnService";

    public static final String EXTRA_PROXY_TYPE = "proxy_type";
    public static final String EXTRA_PROXY_HOST = "proxy_host";
    public static final String EXTRA_PROXY_PORT = "proxy_port";
    public static final String EXTRA_PROXY_USERNAME = "proxy_username";
    public static final String EXTRA_PROXY_PASSWORD = "proxy_password";

    private static final String VPN_ADDRESS = "10.8.0.2";
    /**
     * Used both as the interface MTU and as the pooled buffer size, so one TUN read of up to 1500
     * bytes fits in one buffer.
     */
    private static final int MTU = 1500;
    private static final int PROTOCOL_TCP = 6;
    private static final int PROTOCOL_UDP = 17;
    private static final int DNS_PORT = 53;
    /**
     * Flows idle for more than 120 s are closed by dropStaleConnections. The sweep runs at most
     * once per SWEEP_INTERVAL_MS, and only after a packet has been read.
     */
    private static final long TCP_IDLE_TIMEOUT_MS = 120_000L;
    private static final long SWEEP_INTERVAL_MS = 10_000L;

    private final Map<String, TcpConnection> tcpConnections = new ConcurrentHashMap<>();
    private final DnsCache dnsCache = new DnsCache();
    private final ByteBufferPool bufferPool = new ByteBufferPool(MTU, 64);

    private ProxyConfig proxyConfig;
    private ParcelFileDescriptor tun;
    private FileOutputStream tunOut;
    private UdpRelayManager udpRelay;
    private ExecutorService connectExecutor;
    /**
     * Volatile because stopVpn clears it on the service thread while the tun-reader thread polls
     * it.
     */
    private volatile boolean running;
    /**
     * Touched only by the reader thread. It starts at 0, so the first packet read triggers a
     * sweep.
     */
    private long lastSweepMs;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart of the sticky service) or a second start while running is
        // ignored, and the current session stays as it is.
        if (intent == null || running) {
            return START_NOT_STICKY;
        }
        // A missing port extra becomes 0. The other extras may be null, and a null or empty
        // username means no proxy authentication.
        proxyConfig = new ProxyConfig(intent.getStringExtra(EXTRA_PROXY_TYPE),
                intent.getStringExtra(EXTRA_PROXY_HOST),
                intent.getIntExtra(EXTRA_PROXY_PORT, 0),
                intent.getStringExtra(EXTRA_PROXY_USERNAME),
                intent.getStringExtra(EXTRA_PROXY_PASSWORD));
        // If the start fails, stopVpn releases whatever startVpn had already created before the
        // service stops itself.
        try {
            startVpn();
        } catch (IOException e) {
            Log.e(TAG, "Failed to start VPN", e);
            stopVpn();
            stopSelf();
        }
        return START_STICKY;
    }

    private void startVpn() throws IOException {
        // establish() returns null when the app has not been granted VPN permission; that case
        // becomes the IOException below.
        tun = new Builder()
                .setSession(TAG)
                .setMtu(MTU)
                .addAddress(VPN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .establish();
        if (tun == null) {
            throw new IOException("VPN not prepared");
        }
        tunOut = new FileOutputStream(tun.getFileDescriptor());
        // The relay writes its replies to the same tunOut and shares the DNS cache with the
        // cached-answer path in handleUdp.
        udpRelay = new UdpRelayManager(this, tunOut, proxyConfig, dnsCache);
        udpRelay.start();
        connectExecutor = Executors.newCachedThreadPool();
        running = true;
        FileInputStream tunIn = new FileInputStream(tun.getFileDescriptor());
        Thread reader = new Thread(() -> readLoop(tunIn), "tun-reader");
        reader.setDaemon(true);
        reader.start();
        Log.i(TAG, "VPN started via " + proxyConfig.getType() + " proxy "
                + proxyConfig.getHost() + ":" + proxyConfig.getPort());
    }

    private void readLoop(FileInputStream tunIn) {
        try {
            while (running) {
                ByteBuffer packet = bufferPool.acquire();
                try {
                    // Each TUN read delivers one IP packet into the backing array from index 0.
                    // The position stays at 0, and the limit set below marks the packet's end.
                    int length = tunIn.read(packet.array());
                    if (length < 0) {
                        break;
                    }
                    packet.limit(length);
                    handlePacket(packet);
                } finally {
                    // Released in finally, so a buffer returns to the pool even when handlePacket
                    // throws. Nothing may use the buffer after this point.
                    bufferPool.release(packet);
                }
                long now = System.currentTimeMillis();
                // With a 10 000 ms interval, a packet at 25 000 after a sweep at 12 000 runs a new
                // sweep; a packet at 21 000 does not.
                if (now - lastSweepMs > SWEEP_INTERVAL_MS) {
                    lastSweepMs = now;
                    dropStaleConnections();
                }
            }
        } catch (IOException e) {
            // A read error that arrives after stopVpn has cleared running is expected during
            // shutdown and is not logged.
            if (running) {
                Log.w(TAG, "TUN read failed", e);
            }
        }
    }

    /**
     * Example: a first byte of 0x45 gives version 4 and a header of 5 words, that is 20 bytes.
     * Packets shorter than 20 bytes or of another version, such as IPv6, are dropped.
     */
    private void handlePacket(ByteBuffer packet) {
        // IPv4 only; the header length is in 32-bit words
        if (packet.limit() < 20 || (packet.get(0) >> 4 & 0x0F) != 4) {
            return;
        }
        int ipHeaderLen = (packet.get(0) & 0x0F) * 4;
        // The length field is clamped to the bytes actually read, so a header claiming more than
        // arrived cannot push later offsets past the data.
        int totalLen = Math.min(packet.getShort(2) & 0xFFFF, packet.limit());
        int protocol = packet.get(9) & 0xFF;
        // TCP needs the 20-byte fixed header after the IP header, and UDP needs its 8-byte header.
        // Other protocols and truncated packets are dropped.
        if (protocol == PROTOCOL_TCP && totalLen >= ipHeaderLen + 20) {
            handleTcp(packet, ipHeaderLen, totalLen);
        } else if (protocol == PROTOCOL_UDP && totalLen >= ipHeaderLen + 8) {
            handleUdp(packet, ipHeaderLen, totalLen);
        }
    }

    private void handleTcp(ByteBuffer packet, int ipHeaderLen, int totalLen) {
        // The source address is at offset 12 and the destination at 16. TCP fields follow the IP
        // header, and the data-offset nibble counts 32-bit words, so 0x50 means 20 bytes.
        int srcIp = packet.getInt(12);
        int dstIp = packet.getInt(16);
        int srcPort = packet.getShort(ipHeaderLen) & 0xFFFF;
        int dstPort = packet.getShort(ipHeaderLen + 2) & 0xFFFF;
        int seq = packet.getInt(ipHeaderLen + 4);
        int tcpHeaderLen = (packet.get(ipHeaderLen + 12) >> 4 & 0x0F) * 4;
        int flags = packet.get(ipHeaderLen + 13) & 0xFF;
        String key = ipToString(srcIp) + ":" + srcPort + "->" + ipToString(dstIp) + ":" + dstPort;

        TcpConnection connection = tcpConnections.get(key);
        if ((flags & IpPacketHelper.FLAG_SYN) != 0 && (flags & IpPacketHelper.FLAG_ACK) == 0) {
            // A live entry means the first SYN is still being handled. A closed entry is replaced
            // by the new connection below.
            if (connection != null && !connection.isClosed()) {
                return; // SYN retransmit while the proxy connection is being set up
            }
            TcpConnection newConnection = new TcpConnection(this, proxyConfig, ipToString(dstIp),
                    dstPort, srcIp, srcPort, dstIp, tunOut);
            // Stored before the connect starts, so SYN retransmits are ignored and segments that
            // arrive meanwhile find the connection.
            tcpConnections.put(key, newConnection);
            // The pooled buffer is reused once this returns, so the SYN is copied for the connect
            ByteBuffer syn = ByteBuffer.wrap(Arrays.copyOf(packet.array(), totalLen));
            // The proxy handshake can block, so it runs on the pool and not on the reader thread.
            // The SYN-ACK goes out only after connect() returns.
            connectExecutor.execute(() -> {
                try {
                    newConnection.connect();
                    newConnection.sendSynAck(syn, ipHeaderLen);
                } catch (IOException e) {
                    Log.w(TAG, "Proxy connect failed for " + key + ": " + e.getMessage());
                    newConnection.sendRst(syn, ipHeaderLen);
                    newConnection.close();
                    // The two-argument remove deletes the entry only while it still maps to this
                    // connection, so a newer connection under the same key is kept.
                    tcpConnections.remove(key, newConnection);
                }
            });
            return;
        }
        // Segments for unknown flows, such as after a sweep or a failed connect, are dropped
        // without any reply.
        if (connection == null) {
            return;
        }
        int payloadOffset = ipHeaderLen + tcpHeaderLen;
        if (totalLen > payloadOffset) {
            // The payload is copied out of the pooled buffer and passed along with the segment's
            // sequence number. A FIN or RST that carries data still delivers that data first.
            connection.sendData(Arrays.copyOfRange(packet.array(), payloadOffset, totalLen), seq);
        }
        if ((flags & (IpPacketHelper.FLAG_FIN | IpPacketHelper.FLAG_RST)) != 0) {
            connection.close();
            tcpConnections.remove(key, connection);
        }
    }

    /**
     * DNS queries found in the cache never reach the relay. Cache misses and all other datagrams
     * go to udpRelay, keyed by the raw query bytes that follow the UDP header.
     */
    private void handleUdp(ByteBuffer packet, int ipHeaderLen, int totalLen) {
        int dstPort = packet.getShort(ipHeaderLen + 2) & 0xFFFF;
        if (dstPort == DNS_PORT) {
            byte[] query = Arrays.copyOfRange(packet.array(), ipHeaderLen + 8, totalLen);
            byte[] cached = dnsCache.get(query);
            if (cached != null) {
                // Addresses and ports are swapped so the reply comes from the queried server: the
                // source is the packet's destination (offset 16), and the destination is its
                // source (offset 12).
                ByteBuffer response = IpPacketHelper.buildUdpResponse(packet.getInt(16),
                        packet.getInt(12), dstPort, packet.getShort(ipHeaderLen) & 0xFFFF, cached);
                try {
                    // Holding the tunOut monitor stops this write from interleaving with other
                    // writers that lock the same stream.
                    synchronized (tunOut) {
                        tunOut.write(response.array(), 0, response.limit());
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Failed to write cached DNS answer", e);
                }
                return;
            }
        }
        udpRelay.relay(packet, ipHeaderLen, totalLen);
    }

    /**
     * Runs on the reader thread. removeIf closes and drops every entry that is already closed or
     * has been idle for more than 120 000 ms.
     */
    private void dropStaleConnections() {
        tcpConnections.entrySet().removeIf(entry -> {
            TcpConnection connection = entry.getValue();
            if (connection.isClosed() || connection.getIdleTimeMs() > TCP_IDLE_TIMEOUT_MS) {
                connection.close();
                return true;
            }
            return false;
        });
    }

    /**
     * Can run twice, after a failed start and again in onDestroy. The null checks and the nulling
     * of tun keep the second call from closing the interface again.
     */
    private void stopVpn() {
        // Cleared first so the reader loop stops and a read error caused by closing the TUN is not
        // logged.
        running = false;
        if (udpRelay != null) {
            udpRelay.stop();
        }
        if (connectExecutor != null) {
            // shutdownNow interrupts connect tasks still in progress; their connections are then
            // closed in the loop below.
            connectExecutor.shutdownNow();
        }
        for (TcpConnection connection : tcpConnections.values()) {
            connection.close();
        }
        tcpConnections.clear();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close TUN", e);
            }
            tun = null;
        }
        dnsCache.clear();
        bufferPool.clear();
    }

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private static String ipToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
