/*
 * Manages WebSocket sessions keyed by id and reports their open, message and close events as JSON
 * objects to the consumer. Each session tries its candidate addresses in turn, pinning the fixed
 * host name to one address per attempt, and moves to the next address when an attempt closes or
 * times out before opening. Session state is changed only in main-looper tasks, and library
 * callbacks post back there. A callback is ignored once a newer client has replaced its own or the
 * session has closed.
 */
package de.eltarel.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

final class SetphoneRemoteSockets {
    private final Consumer<JSONObject> emit; private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Session> sessions = new HashMap<>();
    SetphoneRemoteSockets(Consumer<JSONObject> emit) { this.emit = emit; }
    void open(String id, SetphoneRemoteDiscovery.ConnectionTargets targets) { onMain(() -> { Session old = sessions.remove(id); if (old != null) old.close(); Session session = new Session(id, targets); sessions.put(id, session); session.next(); }); }
    private void onMain(Runnable action) { if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else main.post(action); }
    /**
     * Payloads over 1048576 characters, or a runtime failure from the library's send, end the
     * session with code 1006 instead of sending.
     */
    void send(String id, String payload) { main.post(() -> { Session session = sessions.get(id); if (session == null || session.client == null) return; try { if (payload.length() > 1048576) throw new IllegalArgumentException(); session.client.send(payload); } catch (RuntimeException ignored) { session.finish(1006); } }); }
    void close(String id) { onMain(() -> { Session session = sessions.remove(id); if (session != null) session.close(); }); }
    void closeAll() { onMain(() -> { for (Session session : sessions.values()) session.close(); sessions.clear(); }); }
    private final class Session {
        final String id; final List<InetAddress> addresses; final SocketFactory socketFactory; final int attemptTimeout; WebSocketClient client; Runnable timeout; boolean opened, closed;
        /**
         * Splits a 12-second budget across the addresses, capped at 3000 ms: two addresses give
         * 3000 ms each and six give 2000 ms; an empty list divides by 1.
         */
        Session(String id, SetphoneRemoteDiscovery.ConnectionTargets targets) { this.id = id; addresses = new ArrayList<>(targets.addresses); socketFactory = targets.socketFactory; attemptTimeout = Math.min(3000, 12000 / Math.max(1, addresses.size())); }
        void next() {
            if (closed) return;
            if (timeout != null) main.removeCallbacks(timeout);
            // Clearing client before shutdown makes late callbacks from the old client fail their
            // client == this check.
            WebSocketClient previous = client; client = null; shutdown(previous);
            // Running out of candidates is reported as a close with code 1006.
            if (addresses.isEmpty()) { finish(1006); return; }
            InetAddress address = addresses.remove(0);
            WebSocketClient current = new WebSocketClient(URI.create("ws://filmapp.local:47365/remote"), new Draft_6455(Collections.emptyList(), 1048576), null, attemptTimeout) {
                @Override public void onOpen(ServerHandshake handshake) { main.post(() -> { if (client == this && !closed) { opened = true; main.removeCallbacks(timeout); event("open", "", 0); } }); }
                @Override public void onMessage(String payload) { main.post(() -> { if (client != this || closed) return; if (payload.length() > 1048576) finish(1009); else event("message", payload, 0); }); }
                // A close before the handshake counts as a failed attempt and tries the next
                // address; after opening, the server's close code is reported.
                @Override public void onClose(int code, String reason, boolean remote) { main.post(() -> { if (client != this || closed) return; if (opened) finish(code); else next(); }); }
                @Override public void onError(Exception exception) {}
            };
            // Pin this attempt to the next candidate address instead of resolving the host name.
            current.setDnsResolver(host -> address); if (socketFactory != null) current.setSocketFactory(socketFactory); current.setConnectionLostTimeout(0); current.setTcpNoDelay(true); client = current;
            timeout = () -> { if (client == current && !opened) next(); }; main.postDelayed(timeout, attemptTimeout); current.connect();
        }
        /**
         * remove(id, this) leaves a newer session opened under the same id registered.
         */
        void finish(int code) { if (closed) return; close(); sessions.remove(id, this); event("close", "", code); }
        /**
         * Marks the session closed without emitting an event, as used for explicit close and
         * replacement.
         */
        void close() { closed = true; if (timeout != null) main.removeCallbacks(timeout); WebSocketClient current = client; client = null; shutdown(current); }
        void shutdown(WebSocketClient current) { if (current == null) return; current.closeConnection(1000, ""); try { if (current.getSocket() != null) current.getSocket().close(); } catch (IOException ignored) {} }
        void event(String event, String message, int code) {
            // JSON or consumer exceptions are swallowed so the posted task still completes.
            try { emit.accept(new JSONObject().put("type", "socket").put("socketId", id).put("event", event).put("message", message).put("code", code)); } catch (Exception ignored) {}
        }
    }
}
