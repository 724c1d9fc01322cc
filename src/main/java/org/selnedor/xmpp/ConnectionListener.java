package org.selnedor.xmpp;

/**
 * Told when a connection closes, normally or on error, and about reconnection.
 */
public interface ConnectionListener {
    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
