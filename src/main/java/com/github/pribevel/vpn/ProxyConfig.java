/*
 * Holds one upstream proxy's type, address and optional credentials in final fields, set once in
 * the constructor. The service and the proxy handshakes read it through the getters.
 */
package com.github.pribevel.vpn;

/**
 * 上游代理配置
 * type 为 "socks5" 时走 SOCKS5（UDP 走 UDP ASSOCIATE），其他类型按 HTTP 代理（CONNECT）处理
 */
public class ProxyConfig {
    private final String type;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /**
     * No validation is done: nulls and a port of 0 are stored as given, as the NO_AUTH config with
     * null credentials in the tests relies on.
     */
    public ProxyConfig(String type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * 用户名非空即视为需要认证，缺省密码按空串处理
     */
    public boolean hasAuth() {
        return username != null && !username.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password != null ? password : "";
    }
}
