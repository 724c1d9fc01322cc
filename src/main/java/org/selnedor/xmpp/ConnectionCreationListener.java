package org.selnedor.xmpp;

/**
 * Told about every new connection.
 */
public interface ConnectionCreationListener {
    void connectionCreated(Connection connection);
}
