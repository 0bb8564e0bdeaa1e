package com.github.pribevel.vpn;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TcpConnection {

    private static final String TAG = "TcpConnection";
    private static final int CONNECT_TIMEOUT = 10000;

    private final PribeVelVpnService vpnService;
    private final ProxyConfig proxyConfig;
    private final String destHost;
    private final int destPort;
    private final int srcIp;      // in original IP packet (destination from VPN perspective)
    private final int srcPort;
    private final int dstIp;      // in original IP packet (source from VPN perspective)
    private final FileOutputStream tunOut;

    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<>();

    private Socket proxySocket;
    private InputStream proxyIn;
    private OutputStream proxyOut;

    private final AtomicInteger mySeqNum = new AtomicInteger(0);
    private final AtomicInteger myAckNum = new AtomicInteger(0);

    // Set to true after SYN-ACK is sent; used to gate data forwarding & ACK sending
    private volatile boolean established = false;

    // Timestamp of last data received from app or proxy, for idle timeout detection
    private volatile long lastActivityMs = System.currentTimeMillis();

    private Thread readerThread;
    private Thread writerThread;

    public TcpConnection(PribeVelVpnService vpnService, ProxyConfig proxyConfig, String destHost, int destPort,
                         int srcIp, int srcPort, int dstIp, FileOutputStream tunOut) {
        this.vpnService = vpnService;
        this.proxyConfig = proxyConfig;
        this.destHost = destHost;
        this.destPort = destPort;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.tunOut = tunOut;
    }

    /**
     * Establish the proxy tunnel. Blocks until connected (or failed).
     */
    public void connect() throws IOException {
        proxySocket = new Socket();
        proxySocket.bind(new InetSocketAddress(0));

        // Protect socket from VPN routing to prevent loop
        if (!vpnService.protect(proxySocket)) {
            Log.w(TAG, "protect() returned false for proxy socket - traffic may loop through VPN");
        }

        proxySocket.connect(new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()), CONNECT_TIMEOUT);
        proxyIn = proxySocket.getInputStream();
        proxyOut = proxySocket.getOutputStream();

        if ("socks5".equals(proxyConfig.getType())) {
            Socks5ProxyHandler.performHandshake(proxyIn, proxyOut, proxyConfig, destHost, destPort);
        } else {
            HttpProxyHandler.performConnect(proxyIn, proxyOut, proxyConfig, destHost, destPort);
        }

        Log.d(TAG, "Proxy connection established to " + destHost + ":" + destPort);
    }

    /**
     * Send data from the app to the proxy. Called from the VPN packet loop.
     *
     * <p>{@code peerSeq} is the TCP sequence number of the incoming segment.
     * Segments whose seq doesn't equal {@link #myAckNum} signal an out-of-order
     * delivery or a TCP retransmit; they are discarded rather than forwarded
     * again, and a duplicate ACK is sent instead.
     *
     * <p>In-order data is appended to an unbounded queue. Data arriving before
     * the connection is established (buffered in outQueue) will be forwarded
     * once the relay starts, after the SYN-ACK.
     */
    public void sendData(byte[] data, int peerSeq) {
        if (closed.get()) return;
        lastActivityMs = System.currentTimeMillis();
        if (established) {
            int expected = myAckNum.get();
            if (peerSeq == expected) {
                myAckNum.addAndGet(data.length);
                outQueue.offer(data);
            } else {
                // Out-of-order, retransmit, or duplicate — drop and re-ACK.
                Log.d(TAG, "Dropping out-of-order/retransmit: expected seq="
                        + expected + " got=" + peerSeq + " for " + destHost + ":" + destPort);
            }
            sendAck();
        } else {
            // Connection not yet established; just buffer without tracking seq.
            outQueue.offer(data);
        }
    }

    /**
     * Send a TCP ACK packet back to the app.
     */
    private void sendAck() {
        if (!established || closed.get()) return;
        try {
            int seq = mySeqNum.get();
            int ack = myAckNum.get();
            ByteBuffer ackPacket = IpPacketHelper.buildTcpControlPacket(
                    dstIp, srcIp, destPort, srcPort,
                    seq, ack, IpPacketHelper.FLAG_ACK);
            synchronized (tunOut) {
                tunOut.write(ackPacket.array(), 0, ackPacket.limit());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to send ACK", e);
        }
    }

    /**
     * Set the initial sequence number from the SYN packet, send the SYN-ACK and then
     * start relaying, so nothing the proxy sends reaches the app before the SYN-ACK.
     * This must be called right after connect() returns, before sendData().
     */
    public void sendSynAck(ByteBuffer originalPacket, int ipHeaderLen) {
        int seqOffset = ipHeaderLen + 4;
        int clientISN;
        try {
            clientISN = originalPacket.getInt(seqOffset);
            mySeqNum.set(1); // our ISN is 0, next seq after SYN is 1
            myAckNum.set(clientISN + 1);
            established = true;

            ByteBuffer response = IpPacketHelper.buildTcpResponse(
                    originalPacket, ipHeaderLen,
                    IpPacketHelper.FLAG_SYN | IpPacketHelper.FLAG_ACK,
                    null);
            synchronized (tunOut) {
                tunOut.write(response.array(), 0, response.limit());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to send SYN-ACK", e);
        }
        startRelay();
    }

    /**
     * Send a RST packet back to the app (e.g. when proxy connection fails).
     */
    public void sendRst(ByteBuffer originalPacket, int ipHeaderLen) {
        try {
            ByteBuffer response = IpPacketHelper.buildTcpResponse(
                    originalPacket, ipHeaderLen,
                    IpPacketHelper.FLAG_RST | IpPacketHelper.FLAG_ACK,
                    null);
            synchronized (tunOut) {
                tunOut.write(response.array(), 0, response.limit());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to send RST", e);
        }
    }

    private void startRelay() {
        // Thread: proxy → app (read from proxy, write to TUN)
        readerThread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (!closed.get()) {
                    int len = proxyIn.read(buffer);
                    if (len < 0) break;
                    if (len > 0) {
                        lastActivityMs = System.currentTimeMillis();
                        byte[] data = new byte[len];
                        System.arraycopy(buffer, 0, data, 0, len);

                        int seq = mySeqNum.getAndAdd(len);
                        int ack = myAckNum.get();
                        ByteBuffer responsePacket = IpPacketHelper.buildTcpDataPacket(
                                dstIp, srcIp, destPort, srcPort,
                                seq, ack, data);
                        synchronized (tunOut) {
                            tunOut.write(responsePacket.array(), 0, responsePacket.limit());
                        }
                    }
                }
            } catch (IOException e) {
                if (!closed.get()) {
                    Log.d(TAG, "Proxy read ended: " + e.getMessage());
                }
            }
            // Connection from proxy closed - send FIN to app
            sendFinAck();
            close();
        }, "TcpConn-reader-" + destHost + ":" + destPort);
        readerThread.setDaemon(true);
        readerThread.start();

        // Thread: app → proxy (read from queue, write to proxy)
        writerThread = new Thread(() -> {
            try {
                while (!closed.get()) {
                    byte[] data = outQueue.poll(1, TimeUnit.SECONDS);
                    if (data != null) {
                        proxyOut.write(data);
                        proxyOut.flush();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (!closed.get()) {
                    Log.d(TAG, "Proxy write ended: " + e.getMessage());
                }
            }
            close();
        }, "TcpConn-writer-" + destHost + ":" + destPort);
        writerThread.setDaemon(true);
        writerThread.start();
    }

    private void sendFinAck() {
        if (!established) return;
        try {
            int seq = mySeqNum.get();
            int ack = myAckNum.get();
            ByteBuffer finPacket = IpPacketHelper.buildTcpControlPacket(
                    dstIp, srcIp, destPort, srcPort,
                    seq, ack,
                    IpPacketHelper.FLAG_FIN | IpPacketHelper.FLAG_ACK);
            synchronized (tunOut) {
                tunOut.write(finPacket.array(), 0, finPacket.limit());
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to send FIN+ACK", e);
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    public long getIdleTimeMs() {
        return System.currentTimeMillis() - lastActivityMs;
    }

    public void close() {
        if (closed.getAndSet(true)) return;
        if (proxySocket != null) {
            try {
                proxySocket.close();
            } catch (IOException ignored) {
            }
        }
        if (readerThread != null) {
            readerThread.interrupt();
        }
        if (writerThread != null) {
            writerThread.interrupt();
        }
    }
}
