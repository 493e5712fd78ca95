package app.util;

/**
 * Reports whether a connection check found the remote side reachable.
 */
public interface ConnectionListener {
    void onConnectionStateChanged(boolean result);
}
