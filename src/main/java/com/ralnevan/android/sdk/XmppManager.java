/*
 * Keeps one anonymous connection to the push server, replacing it in connect and dropping it in
 * disconnect. Pushed messages are turned into string maps for the NotificationListener, while
 * registerUserKey, sendLocation and sendStatistics wrap XML in PayloadIQ sets. Senders read the
 * volatile connection once and check that it is logged in, so connect must have succeeded before
 * anything is sent; otherwise they report failure rather than connecting.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The anonymous XMPP connection to the push server, whose host and port come from "SdkPreferences"
 * SERVER_HOST and SERVER_PORT. Registrations, locations and statistics go out as IQ sets in the NS
 * namespace; pushed messages carry a notification in their properties.
 */
class XmppManager {
    /**
     * Namespace of every element this class sends; RegistrationResult writes its element in it
     * too.
     */
    static final String NS = "http://notification.ralnevan.com/sdk";

    /**
     * onSuccess and onError are the outcomes that connect and registerUserKey report.
     */
    interface RegistrationCallback {
        public void onSuccess();

        public void onError(Exception error);

        public void onTimeout();
    }

    /**
     * Receives the server's registration answer, echoing the request's cpId, userKey and
     * packageName.
     */
    interface SdkAppRegistrationCompletedListener {
        public void onRegistrationCompleted(String cpId,
                                            String userKey,
                                            String packageName,
                                            boolean success,
                                            int errorCode,
                                            String errorMessage);
    }

    interface NotificationListener {
        /**
         * Called on Smack's listener thread with each property of a pushed message as text.
         */
        public void onNotificationReceived(Map<String, String> notification);
    }

    /**
     * An IQ set whose child element is given as XML.
     */
    private static class PayloadIQ extends IQ {
        private final String childElementXML;

        PayloadIQ(String childElementXML) {
            this.childElementXML = childElementXML;
            // Set here so each PayloadIQ goes out as a SET without the caller choosing a type.
            setType(IQ.Type.SET);
        }

        public String getChildElementXML() {
            return childElementXML;
        }
    }

    private SharedPreferences preferences;
    private NotificationListener notificationListener;
    /**
     * Volatile because the senders read it without the lock that connect and disconnect hold. It
     * is never assigned a connection before login has succeeded.
     */
    private volatile XMPPConnection connection;

    XmppManager(Context context, NotificationListener notificationListener) {
        this.preferences = context.getSharedPreferences("SdkPreferences", 0);
        this.notificationListener = notificationListener;
    }

    /**
     * Blocks while connecting and logging in, so it must not run on the main thread. Does nothing
     * but call onSuccess when already logged in.
     */
    synchronized void connect(RegistrationCallback callback) {
        // Reuses a live session, so repeated calls cost no reconnect.
        if (isLoggedIn(connection)) {
            callback.onSuccess();
            return;
        }
        // Drops a connection that exists but is no longer logged in before building a new one;
        // this nested call reenters the same monitor.
        disconnect();

        ConnectionConfiguration config = new ConnectionConfiguration(
                preferences.getString("SERVER_HOST", "notification.ralnevan.com"),
                preferences.getInt("SERVER_PORT", 5222));

        // TLS and compression are off, and neither the roster nor presence is requested at login.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setCompressionEnabled(false);
        config.setSASLAuthenticationEnabled(true);
        config.setRosterLoadedAtLogin(false);
        config.setSendPresence(false);

        XMPPConnection newConnection = new XMPPConnection(config);

        // Registered before connect and login, so it is in place when the first message can
        // arrive.
        newConnection.addPacketListener(
            new PacketListener() {
                public void processPacket(Packet packet) {
                    Map<String, String> notification = new HashMap<String, String>();

                    for (String name : packet.getPropertyNames()) {
                        // Each value becomes text whatever its type; String.valueOf turns a null
                        // property into the text null.
                        notification.put(name, String.valueOf(packet.getProperty(name)));
                    }
                    notificationListener.onNotificationReceived(notification);
                }
            },
            new PacketTypeFilter(Message.class));

        try {
            newConnection.connect();
            newConnection.loginAnonymously();
            // Published only after login succeeds, so senders never see a half-open connection.
            connection = newConnection;
            callback.onSuccess();
        }
        catch (Exception e) {
            // Closes the half-built connection; the field still holds null after the earlier
            // disconnect.
            newConnection.disconnect();
            callback.onError(e);
        }
    }

    synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static boolean isLoggedIn(XMPPConnection current) {
        return current != null && current.isConnected() && current.isAuthenticated();
    }

    /**
     * Calls callback.onSuccess once the IQ is sent, or onError when it cannot be. The answer with
     * the same packet id reaches the listener on Smack's listener thread; one that is not a
     * RegistrationResult counts as a failure with error code 0.
     */
    void registerUserKey(final String cpId,
                         final String userKey,
                         final String packageName,
                         boolean forceUpdate,
                         final SdkAppRegistrationCompletedListener listener,
                         RegistrationCallback callback) {
        // A single read of the volatile field, so the check, the listener and the send all use the
        // same connection even if connect replaces it meanwhile.
        final XMPPConnection current = connection;

        try {
            if (!isLoggedIn(current)) {
                throw new IllegalStateException("Not connected to the push server.");
            }

            IQ request = new PayloadIQ(
                    "<registration xmlns=\"" + NS + "\">" +
                    KeyFormatter.format("cpId", cpId) +
                    KeyFormatter.format("userKey", userKey) +
                    KeyFormatter.format("packageName", packageName) +
                    KeyFormatter.format("forceUpdate", forceUpdate) +
                    "</registration>");

            // The reply listener is added before the IQ goes out, so a fast answer cannot arrive
            // unheard. Filtering on the request's packet id matches only this request's answer.
            current.addPacketListener(
                new PacketListener() {
                    public void processPacket(Packet packet) {
                        // One-shot: it is removed on the first matching packet, so a later packet
                        // with the same id reports nothing.
                        current.removePacketListener(this);
                        if (packet instanceof RegistrationResult) {
                            RegistrationResult result = (RegistrationResult)packet;

                            listener.onRegistrationCompleted(cpId, userKey, packageName,
                                    result.isRegistrationSuccessful(), result.getErrorCode(), result.getErrorMessage());
                        }
                        else {
                            listener.onRegistrationCompleted(cpId, userKey, packageName, false, 0, null);
                        }
                    }
                },
                new PacketIDFilter(request.getPacketID()));
            current.sendPacket(request);
            // onSuccess here means sent, not registered; the outcome arrives later through
            // listener.
            callback.onSuccess();
        }
        catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Returns false when not connected, so nothing was sent.
     */
    boolean sendLocation(String identifier, List<String> cpIds) {
        // For example, cpIds [a, b] gives two cpId entries nested in one cpIds entry. The
        // identifier text goes in unchanged before them.
        StringBuilder cpIdsXML = new StringBuilder();

        for (String cpId : cpIds) {
            cpIdsXML.append(KeyFormatter.format("cpId", cpId));
        }

        return send("<location xmlns=\"" + NS + "\">" + identifier + KeyFormatter.format("cpIds", cpIdsXML) + "</location>");
    }

    void sendStatistics(CpEntry entry) {
        StringBuilder eventsXML = new StringBuilder();

        // Each event becomes an event entry holding its name and time, in the order getEvents
        // returns them.
        for (TimedEvent event : entry.getEvents()) {
            eventsXML.append(KeyFormatter.format("event",
                    KeyFormatter.format("name", event.getName()) + KeyFormatter.format("time", event.getTime())));
        }

        // The send result is dropped, so statistics are simply not sent while disconnected.
        send("<statistics xmlns=\"" + NS + "\">" +
                KeyFormatter.format("cpId", entry.getCpId()) +
                KeyFormatter.format("notificationId", entry.getNotificationId()) +
                KeyFormatter.format("events", eventsXML) +
                "</statistics>");
    }

    private boolean send(String childElementXML) {
        // The same single read as in registerUserKey, so the logged-in check and sendPacket agree
        // on one connection.
        XMPPConnection current = connection;
        boolean sent = false;

        if (isLoggedIn(current)) {
            try {
                current.sendPacket(new PayloadIQ(childElementXML));
                sent = true;
            }
            catch (IllegalStateException e) {
                // The connection closed after the check.
            }
        }

        return sent;
    }
}
