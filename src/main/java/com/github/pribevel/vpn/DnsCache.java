/*
 * Caches successful DNS responses keyed by the question's lowercased name, type and class, so a
 * repeated query can be answered locally. put parses the response's answer records and uses the
 * smallest TTL as the entry's lifetime. get returns a copy with the caller's transaction ID
 * patched in. The map is concurrent and entries expire lazily, either on lookup or in a sweep when
 * the cache reaches its size cap.
 */
package com.github.pribevel.vpn;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class DnsCache {
    private static final String TAG = "DnsCache";
    /**
     * Hard cap: once reached, put sweeps expired entries and drops the new response if the cache
     * is still full.
     */
    private static final int MAX_CACHE_SIZE = 500;
    private static final int DEFAULT_TTL_SECONDS = 300; // 默认5分钟
    private static final int MIN_TTL_SECONDS = 30; // 最小30秒

    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private static class CacheEntry {
        final byte[] response;
        final long expiryTimeMs;

        CacheEntry(byte[] response, int ttlSeconds) {
            this.response = response;
            // Casting to long before multiplying keeps large TTLs from overflowing int arithmetic.
            this.expiryTimeMs = System.currentTimeMillis() + (long) ttlSeconds * 1000;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expiryTimeMs;
        }
    }

    /**
     * 根据DNS查询包查找缓存的响应
     * 返回修改过Transaction ID的响应副本，匹配当前查询
     */
    public byte[] get(byte[] dnsQuery) {
        String key = extractQueryKey(dnsQuery);
        if (key == null) return null;

        CacheEntry entry = cache.get(key);
        if (entry == null) return null;
        if (entry.isExpired()) {
            // The two-argument remove deletes only this exact stale entry, so a fresher entry
            // stored concurrently under the same key survives.
            cache.remove(key, entry);
            return null;
        }

        // 返回缓存的响应副本，替换Transaction ID
        byte[] response = entry.response.clone();
        // Bytes 0 and 1 are the DNS transaction ID, which the client uses to match replies, so the
        // cached ID is replaced with the current query's.
        if (dnsQuery.length >= 2 && response.length >= 2) {
            response[0] = dnsQuery[0];
            response[1] = dnsQuery[1];
        }
        return response;
    }

    /**
     * 缓存DNS响应
     */
    public void put(byte[] dnsQuery, byte[] dnsResponse) {
        String key = extractQueryKey(dnsQuery);
        if (key == null) return;

        // 只缓存成功响应 (RCODE=0)
        if (dnsResponse.length >= 4) {
            // RCODE is the low four bits of header byte 3; a response shorter than four bytes
            // skips this check and is still cached.
            int rcode = dnsResponse[3] & 0x0F;
            if (rcode != 0) return; // 不缓存失败响应
        }

        if (cache.size() >= MAX_CACHE_SIZE) {
            evictExpired();
        }
        if (cache.size() >= MAX_CACHE_SIZE) return;

        int ttl = extractMinTtl(dnsResponse);
        cache.put(key, new CacheEntry(dnsResponse.clone(), ttl));
    }

    /**
     * 提取DNS查询的缓存key: 域名 + 查询类型 + 查询类别
     */
    private String extractQueryKey(byte[] packet) {
        if (packet == null || packet.length < 12) return null;
        try {
            StringBuilder key = new StringBuilder();
            int pos = 12; // 跳过DNS头部

            // 读取域名
            while (pos < packet.length) {
                // Names are length-prefixed labels ending in a zero byte; e.g. bytes 3 'A' 'b' 'c'
                // 0 append "abc." to the key, and letters are lowercased so case variants share
                // one entry.
                int len = packet[pos] & 0xFF;
                if (len == 0) {
                    pos++;
                    break;
                }
                if ((len & 0xC0) == 0xC0) {
                    // 不应该在查询中出现压缩指针
                    pos += 2;
                    break;
                }
                pos++;
                for (int i = 0; i < len && pos < packet.length; i++, pos++) {
                    char ch = (char) (packet[pos] & 0xFF);
                    if (ch >= 'A' && ch <= 'Z') ch += 32; // 转小写
                    key.append(ch);
                }
                key.append('.');
            }

            // 追加查询类型和类别
            if (pos + 4 <= packet.length) {
                int qtype = ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
                int qclass = ((packet[pos + 2] & 0xFF) << 8) | (packet[pos + 3] & 0xFF);
                key.append(':').append(qtype).append(':').append(qclass);
            }

            return key.toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to extract DNS query key", e);
            return null;
        }
    }

    /**
     * 从DNS响应中提取最小TTL值
     */
    private int extractMinTtl(byte[] response) {
        if (response == null || response.length < 12) {
            return DEFAULT_TTL_SECONDS;
        }

        try {
            int qdCount = ((response[4] & 0xFF) << 8) | (response[5] & 0xFF);
            int anCount = ((response[6] & 0xFF) << 8) | (response[7] & 0xFF);

            if (anCount == 0) {
                return DEFAULT_TTL_SECONDS;
            }

            int pos = 12;

            // 跳过问题部分
            for (int i = 0; i < qdCount && pos < response.length; i++) {
                pos = skipDnsName(response, pos);
                pos += 4; // QTYPE + QCLASS
            }

            // 扫描回答部分
            int minTtl = Integer.MAX_VALUE;
            for (int i = 0; i < anCount && pos + 10 <= response.length; i++) {
                pos = skipDnsName(response, pos);
                if (pos + 10 > response.length) break;

                // TYPE(2) + CLASS(2) + TTL(4) + RDLENGTH(2)
                pos += 4; // 跳过TYPE+CLASS
                // The TTL is read as a signed int, so a value with the top bit set turns negative
                // and falls to the default below.
                int ttl = ((response[pos] & 0xFF) << 24) | ((response[pos + 1] & 0xFF) << 16) |
                          ((response[pos + 2] & 0xFF) << 8) | (response[pos + 3] & 0xFF);
                minTtl = Math.min(minTtl, ttl);
                pos += 4; // 跳过TTL

                int rdLength = ((response[pos] & 0xFF) << 8) | (response[pos + 1] & 0xFF);
                pos += 2 + rdLength;
            }

            // Example: answers with TTLs 10 and 120 give minTtl 10, which is raised to
            // MIN_TTL_SECONDS, 30. No answers, or a minimum of zero or below, gives 300.
            return (minTtl == Integer.MAX_VALUE || minTtl <= 0) ? DEFAULT_TTL_SECONDS :
                   Math.max(minTtl, MIN_TTL_SECONDS);
        } catch (Exception e) {
            // Any exception during parsing yields the default lifetime instead of propagating out
            // of put.
            return DEFAULT_TTL_SECONDS;
        }
    }

    /**
     * Returns the offset just past a name: after its zero terminator, or after a two-byte
     * compression pointer, which ends the name. A truncated name returns an offset at or past the
     * end of the data.
     */
    private int skipDnsName(byte[] data, int pos) {
        while (pos < data.length) {
            int len = data[pos] & 0xFF;
            if (len == 0) return pos + 1;
            if ((len & 0xC0) == 0xC0) return pos + 2;
            pos += 1 + len;
        }
        return pos;
    }

    private void evictExpired() {
        cache.entrySet().removeIf(e -> e.getValue().isExpired());
    }

    public void clear() {
        cache.clear();
    }

    public int size() {
        return cache.size();
    }
}
