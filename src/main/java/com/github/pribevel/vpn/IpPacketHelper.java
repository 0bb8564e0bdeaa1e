/*
 * Builds complete IPv4 packets, with fixed 20-byte IP and TCP headers and no options: TCP replies
 * derived from a received packet, TCP data and control segments from explicit addresses and
 * sequence numbers, and UDP replies. Each builder allocates an exact-size buffer and writes
 * headers and payload with relative puts. It then flips the buffer and fills the checksums in
 * place with absolute puts, so the returned buffer sits at position 0 with its limit equal to the
 * packet length.
 */
package com.github.pribevel.vpn;

import java.nio.ByteBuffer;

/**
 * IP/TCP/UDP 数据包构建工具
 * 支持生成TCP响应、TCP数据包和UDP响应包
 */
public class IpPacketHelper {

    public static final int FLAG_FIN = 0x01;
    public static final int FLAG_SYN = 0x02;
    public static final int FLAG_RST = 0x04;
    public static final int FLAG_PSH = 0x08;
    public static final int FLAG_ACK = 0x10;

    private static final int IP_HEADER_LEN = 20;
    private static final int TCP_HEADER_LEN = 20;
    private static final int UDP_HEADER_LEN = 8;

    /**
     * 根据原始包构建TCP响应包(源/目标互换，可附带数据)
     */
    public static ByteBuffer buildTcpResponse(ByteBuffer origPacket, int ipHeaderLen,
                                               int flags, byte[] tcpData) {
        // A null tcpData yields a bare 40-byte packet.
        int payloadLen = (tcpData != null) ? tcpData.length : 0;
        int totalLen = IP_HEADER_LEN + TCP_HEADER_LEN + payloadLen;
        ByteBuffer response = ByteBuffer.allocate(totalLen);

        // 从原始包中交换源/目标
        int origSrcIp = origPacket.getInt(12);
        int origDstIp = origPacket.getInt(16);
        // Ports and sequence and acknowledgement numbers are read at fixed offsets after the
        // original IP header, whose length the caller supplies.
        int origSrcPort = ((origPacket.get(ipHeaderLen) & 0xFF) << 8)
                | (origPacket.get(ipHeaderLen + 1) & 0xFF);
        int origDstPort = ((origPacket.get(ipHeaderLen + 2) & 0xFF) << 8)
                | (origPacket.get(ipHeaderLen + 3) & 0xFF);
        int origSeq = origPacket.getInt(ipHeaderLen + 4);
        int origAck = origPacket.getInt(ipHeaderLen + 8);

        // 源/目标交换
        int newSrcIp = origDstIp;
        int newDstIp = origSrcIp;
        int newSrcPort = origDstPort;
        int newDstPort = origSrcPort;

        // 确定序列号/确认号
        int seqNum = origAck; // 我们的SEQ = 对方的ACK
        // The reply acknowledges one beyond the peer's sequence number, which fits answering a SYN
        // or FIN; e.g. an incoming SYN with seq 1000 and ack 0 gives a reply with seq 0 and ack
        // 1001.
        int ackNum = origSeq + 1; // 我们的ACK = 对方的SEQ+1 (SYN/FIN消耗1个序列号)

        // 构建IP头部
        writeIpHeader(response, totalLen, 6, newSrcIp, newDstIp);

        // 构建TCP头部
        writeTcpHeader(response, IP_HEADER_LEN, newSrcPort, newDstPort, seqNum, ackNum, flags);

        // 写入TCP数据(如果有)
        if (tcpData != null) {
            response.put(tcpData);
        }

        // 计算校验和
        response.flip();
        computeIpChecksum(response);
        computeTcpChecksum(response, IP_HEADER_LEN, totalLen - IP_HEADER_LEN);

        return response;
    }

    /**
     * 构建携带数据的TCP包 (PSH+ACK)
     */
    public static ByteBuffer buildTcpDataPacket(int srcIp, int dstIp, int srcPort, int dstPort,
                                                 int seqNum, int ackNum, byte[] tcpData) {
        // Unlike buildTcpResponse, this requires a non-null tcpData.
        int totalLen = IP_HEADER_LEN + TCP_HEADER_LEN + tcpData.length;
        ByteBuffer packet = ByteBuffer.allocate(totalLen);
        writeIpHeader(packet, totalLen, 6, srcIp, dstIp);
        writeTcpHeader(packet, IP_HEADER_LEN, srcPort, dstPort, seqNum, ackNum, FLAG_PSH | FLAG_ACK);
        packet.put(tcpData);
        packet.flip();
        computeIpChecksum(packet);
        computeTcpChecksum(packet, IP_HEADER_LEN, totalLen - IP_HEADER_LEN);
        return packet;
    }

    /**
     * 构建TCP控制数据包（SYN-ACK、FIN-ACK、RST等，无负载）
     * @param srcIp       源 IP
     * @param dstIp       目标 IP
     * @param srcPort     源端口
     * @param dstPort     目标端口
     * @param seqNum      序列号
     * @param ackNum      确认号
     * @param flags       TCP 标志位 (FLAG_SYN | FLAG_ACK 等)
     */
    public static ByteBuffer buildTcpControlPacket(int srcIp, int dstIp, int srcPort, int dstPort,
                                                   int seqNum, int ackNum, int flags) {
        int totalLen = IP_HEADER_LEN + TCP_HEADER_LEN; // 40 bytes, no payload
        ByteBuffer packet = ByteBuffer.allocate(totalLen);
        writeIpHeader(packet, totalLen, 6, srcIp, dstIp);
        writeTcpHeader(packet, IP_HEADER_LEN, srcPort, dstPort, seqNum, ackNum, flags);
        packet.flip();
        computeIpChecksum(packet);
        computeTcpChecksum(packet, IP_HEADER_LEN, totalLen - IP_HEADER_LEN);
        return packet;
    }

    /**
     * 构建UDP响应包
     */
    public static ByteBuffer buildUdpResponse(int srcIp, int dstIp, int srcPort, int dstPort,
                                               byte[] udpData) {
        int udpLen = UDP_HEADER_LEN + udpData.length;
        int totalLen = IP_HEADER_LEN + udpLen;
        ByteBuffer packet = ByteBuffer.allocate(totalLen);

        // IP头部
        writeIpHeader(packet, totalLen, 17, srcIp, dstIp);

        // UDP头部
        packet.putShort((short) srcPort);
        packet.putShort((short) dstPort);
        packet.putShort((short) udpLen);
        // For UDP over IPv4, zero means no checksum was computed, so only the IP header checksum
        // is filled in below.
        packet.putShort((short) 0); // 校验和 (可选，IPv4中设为0)

        // UDP负载
        packet.put(udpData);

        packet.flip();
        computeIpChecksum(packet);
        // IPv4中UDP校验和可选，保持为0

        return packet;
    }

    /**
     * Writes at the buffer's current position, which must be 0, because the checksum routines
     * assume the IP header starts at offset 0. totalLen must fit in 16 bits.
     */
    private static void writeIpHeader(ByteBuffer buf, int totalLen, int protocol,
                                       int srcIp, int dstIp) {
        buf.put((byte) 0x45); // 版本4, IHL=5 (20字节)
        buf.put((byte) 0); // DSCP/ECN
        buf.putShort((short) totalLen);
        buf.putShort((short) 0); // 标识
        buf.putShort((short) 0x4000); // 标志: 不分片
        buf.put((byte) 64); // TTL
        buf.put((byte) protocol);
        buf.putShort((short) 0); // 校验和 (下文计算)
        buf.putInt(srcIp);
        buf.putInt(dstIp);
    }

    /**
     * Writes the 20-byte header at the buffer's current position, directly after the IP header,
     * with no options and an advertised window of 65535.
     */
    private static void writeTcpHeader(ByteBuffer buf, int tcpOffset,
                                        int srcPort, int dstPort,
                                        int seqNum, int ackNum, int flags) {
        buf.putShort((short) srcPort);
        buf.putShort((short) dstPort);
        buf.putInt(seqNum);
        buf.putInt(ackNum);
        buf.put((byte) (5 << 4)); // 数据偏移=5, 保留=0
        buf.put((byte) flags);
        buf.putShort((short) 0xFFFF); // 窗口
        buf.putShort((short) 0); // 校验和 (下文计算)
        buf.putShort((short) 0); // 紧急指针
    }

    private static void computeIpChecksum(ByteBuffer packet) {
        // 先将校验和字段置零
        packet.putShort(10, (short) 0);
        // 计算IP头部校验和
        long sum = 0;
        // Sums the header as ten big-endian 16-bit words and folds carries back in; e.g. a sum of
        // 0x23456 folds to 0x3456 + 0x2 = 0x3458, whose complement 0xCBA7 is stored.
        for (int i = 0; i < IP_HEADER_LEN; i += 2) {
            sum += ((packet.get(i) & 0xFF) << 8) | (packet.get(i + 1) & 0xFF);
        }
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        int checksum = (int) (~sum & 0xFFFF);
        packet.putShort(10, (short) checksum);
    }

    private static void computeTcpChecksum(ByteBuffer packet, int tcpOffset, int tcpLength) {
        // 先将校验和字段置零
        int checksumOffset = tcpOffset + 16;
        // Zeroing the field before summing keeps any earlier value out of the result.
        packet.putShort(checksumOffset, (short) 0);

        // 伪头部 (12字节) + TCP段
        long sum = 0;

        // 伪头部: 源IP + 目标IP
        sum += ((packet.get(12) & 0xFF) << 8) | (packet.get(13) & 0xFF);
        sum += ((packet.get(14) & 0xFF) << 8) | (packet.get(15) & 0xFF);
        sum += ((packet.get(16) & 0xFF) << 8) | (packet.get(17) & 0xFF);
        sum += ((packet.get(18) & 0xFF) << 8) | (packet.get(19) & 0xFF);
        sum += 6; // TCP协议
        sum += tcpLength;

        // TCP段
        for (int i = 0; i < tcpLength; i += 2) {
            int byte1 = packet.get(tcpOffset + i) & 0xFF;
            // An odd-length segment is padded with a zero low byte for its last word.
            int byte2 = (i + 1 < tcpLength) ? (packet.get(tcpOffset + i + 1) & 0xFF) : 0;
            sum += (byte1 << 8) | byte2;
        }

        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        int checksum = (int) (~sum & 0xFFFF);
        packet.putShort(checksumOffset, (short) checksum);
    }

}
