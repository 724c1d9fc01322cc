package org.selnedor.xmpp;

/**
 * The XMPP service (domain) name of the connection. Host and port are not used: the
 * WebSocketSender reads its URL from the "ws_url" setting.
 */
public class ConnectionConfiguration {
    final String serviceName;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.serviceName = serviceName;
    }
}
