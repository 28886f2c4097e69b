/*
 * Carries out the page's remote requests. Each method checks its input and answers with a small
 * JSON object built by json, while events reach the page through emit. start replaces the current
 * Server, and the old server's stop and the new one's start are queued on the single lifecycle
 * thread in that order. Server callbacks post to the main looper and take effect only while their
 * instance is still the value of server. discover remembers the project and device ids of its
 * newest answer, and openSocket connects only to those.
 */
package de.eltarel.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote control between the devices of one project. This device serves remote clients over
 * WebSocket at /remote, is published for discovery and answers direct discovery probes; hosts
 * found by both discoveries are reached through SetphoneRemoteSockets. State is touched only on
 * the main looper; the server starts and stops on a thread of its own.
 */
final class SetphoneRemoteServer {
    /**
     * Used when start is given port 0, and reported by connectionInfo while no server exists.
     */
    private static final int DEFAULT_PORT = 47365;
    /**
     * Receives the NSD host events and the current server's client events, and is also handed to
     * SetphoneRemoteSockets.
     */
    private final Consumer<JSONObject> emit;
    /**
     * Server callbacks arrive on the WebSocket library's threads, so they post here to reach
     * running and emit on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Has a single thread, so a stop queued by closeServer runs to its end before the start of the
     * next server runs.
     */
    private final ExecutorService lifecycle = Executors.newSingleThreadExecutor();
    private final SetphoneRemoteDiscovery discovery;
    private final SetphoneRemoteDirectDiscovery directDiscovery = new SetphoneRemoteDirectDiscovery();
    private final SetphoneRemoteSockets sockets;
    /**
     * Starts empty, so openSocket refuses every device until a discover answer has arrived.
     */
    private final Set<String> discoveredDevices = new HashSet<>();
    private String discoveredProject = "";
    // send runs on the activity's IO executor, so the current server is read from there too.
    private volatile Server server;
    /**
     * Set only by the current Server's onStart. It is cleared by closeServer and by a server-level
     * error.
     */
    private boolean running;

    SetphoneRemoteServer(Context context, Consumer<JSONObject> emit) {
        this.emit = emit;
        // Each host NSD reports is forwarded to the page as {type: host, host}.
        discovery = new SetphoneRemoteDiscovery(context, host -> emit.accept(json("type", "host", "host", host)));
        sockets = new SetphoneRemoteSockets(emit);
    }

    /**
     * Every check runs before the current server is touched, so an invalid request leaves a
     * running server alone. The answer comes before the bind happens on the lifecycle thread;
     * running turns true later, through onStart.
     */
    JSONObject start(String projectId, String groupId, String groupToken, String deviceId,
            String deviceName, int port) {
        // The normalized name must keep at least two characters, which valid checks.
        String name = SetphoneBridgeActivity.normalizedRemoteDeviceName(deviceName);
        if (!valid(projectId, groupId, deviceId, name) || port < 0 || port > 65535
                || !SetphoneBridgeActivity.SAFE_REMOTE_CREDENTIAL.matcher(groupToken).matches()) {
            return json("ok", false, "reason", "Remote server request is invalid.");
        }
        // Detaching the old server first makes its late callbacks do nothing, and queues its stop
        // ahead of the new start.
        closeServer();
        // Port 0 selects DEFAULT_PORT, so a request with port 0 is answered with port 47365.
        Server next = new Server(port == 0 ? DEFAULT_PORT : port, projectId, groupId, deviceId, name);
        // Assigned before the start runs, so the server == this check in onStart already sees the
        // new instance.
        server = next;
        lifecycle.execute(next::start);
        // Published as offering control at once, although running stays false until onStart.
        discovery.publish(projectId, groupId, deviceId, name, true);
        return json("ok", true, "port", next.getPort());
    }

    /**
     * Publishes this device without starting a server; control is offered only while the server
     * runs.
     */
    JSONObject announce(String projectId, String groupId, String deviceId, String deviceName, int port) {
        String name = SetphoneBridgeActivity.normalizedRemoteDeviceName(deviceName);
        if (!valid(projectId, groupId, deviceId, name)) {
            return json("ok", false, "reason", "Remote announcement is invalid.");
        }
        // Passes running, so a device whose server is not yet up, or has stopped, is published
        // without control.
        discovery.publish(projectId, groupId, deviceId, name, running);
        return json("ok", true);
    }

    /**
     * Collects addresses that isLanAddress accepts from interfaces that are up. An exception
     * during enumeration keeps the addresses found so far, and the answer is still ok.
     */
    JSONObject connectionInfo() {
        JSONArray addresses = new JSONArray();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (SetphoneRemoteDiscovery.isLanAddress(address)) addresses.put(address.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        // Read once, so the null check and getPort use the same instance.
        Server current = server;
        return json("ok", true, "running", running,
                "port", current == null ? DEFAULT_PORT : current.getPort(), "addresses", addresses);
    }

    JSONObject send(String message) {
        Server current = server;
        if (current == null || message == null) {
            return json("ok", false, "reason", "Remote server is not running.");
        }
        // Sends the raw text to every client of the current server; while it is still binding,
        // there are none.
        current.broadcast(message);
        return json("ok", true);
    }

    /**
     * One answer from both discoveries: the NSD snapshot with the direct probes' hosts merged in.
     * The probes sweep the subnet quickly while the last answer found nobody.
     */
    void discover(String projectId, int timeoutMs, SetphoneRemoteDiscovery.Completion completion) {
        if (!SetphoneBridgeActivity.SAFE_PROJECT_ID.matcher(projectId).matches()) {
            // An invalid project still gets a hosts array, so callers can always read it.
            completion.complete(json("ok", false, "reason", "Project id is invalid.", "hosts", new JSONArray()));
            return;
        }
        // Asks for the quick sweep when the project differs from the last answer's or that answer
        // listed nobody. For example, a repeat for the same project after one host was found
        // sweeps normally.
        directDiscovery.update(projectId, !projectId.equals(discoveredProject) || discoveredDevices.isEmpty());
        // The callback replaces the remembered project and devices, so openSocket accepts exactly
        // the hosts of the newest answer, even when there are none.
        discovery.discover(projectId, timeoutMs, result -> {
            JSONObject merged = directDiscovery.merge(result);
            JSONArray hosts = merged.optJSONArray("hosts");
            discoveredProject = projectId;
            discoveredDevices.clear();
            for (int index = 0; hosts != null && index < hosts.length(); index++) {
                // A host without a deviceId is remembered under an empty id.
                discoveredDevices.add(hosts.optJSONObject(index).optString("deviceId"));
            }
            completion.complete(merged);
        });
    }

    /**
     * Connects only to addresses that discovery reported for a host of the last answer: NSD's,
     * or else the direct probes', the one at address first.
     */
    JSONObject openSocket(String socketId, String address, String projectId, String deviceId) {
        // Only these checks are synchronous; an ok answer means the address lookup began, not that
        // a socket opened.
        if (socketId.isEmpty() || !projectId.equals(discoveredProject) || !discoveredDevices.contains(deviceId)) {
            return json("ok", false, "reason", "Remote host was not discovered.");
        }
        Server current = server;
        // Passes the group of the running server, if any, to the address lookup.
        discovery.connectionAddresses(current == null ? "" : current.groupId, projectId, deviceId, found -> {
            SetphoneRemoteDiscovery.ConnectionTargets targets =
                    found.addresses.isEmpty() ? directDiscovery.targets(projectId, deviceId) : found;
            List<InetAddress> ordered = new ArrayList<>(targets.addresses);
            // Moves the address the page named to the front and keeps the rest in discovery order:
            // targets [A, B, C] with address B become [B, A, C]. An address not among the targets
            // changes nothing and is never added.
            for (InetAddress candidate : targets.addresses) {
                if (candidate.getHostAddress().equals(address) && ordered.remove(candidate)) ordered.add(0, candidate);
            }
            sockets.open(socketId, new SetphoneRemoteDiscovery.ConnectionTargets(ordered, targets.socketFactory));
        });
        return json("ok", true);
    }

    /**
     * Answers ok whatever SetphoneRemoteSockets does with the id.
     */
    JSONObject sendSocket(String socketId, String message) {
        sockets.send(socketId, message);
        return json("ok", true);
    }

    JSONObject closeSocket(String socketId) {
        sockets.close(socketId);
        return json("ok", true);
    }

    /**
     * Leaves outgoing sockets and direct discovery running; only destroy closes those.
     */
    JSONObject stop() {
        closeServer();
        discovery.unpublish();
        discovery.stopBrowsing();
        return json("ok", true);
    }

    void destroy() {
        stop();
        sockets.closeAll();
        directDiscovery.stop();
        discovery.destroy();
        // Called last, so the server stop that stop queued still runs before the thread ends.
        lifecycle.shutdown();
    }

    /**
     * Clearing server first makes every pending callback of the old instance fail its server ==
     * this check.
     */
    private void closeServer() {
        Server current = server;
        server = null;
        running = false;
        if (current == null) return;
        // Stopping closes every client and frees the port before a following start binds it.
        lifecycle.execute(() -> {
            // Bounds the wait for clients to close at 1000 ms, holding the lifecycle thread
            // meanwhile.
            try { current.stop(1000); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        });
    }

    /**
     * Names shorter than two characters are refused; the ids must match their patterns.
     */
    private static boolean valid(String projectId, String groupId, String deviceId, String name) {
        return SetphoneBridgeActivity.SAFE_PROJECT_ID.matcher(projectId).matches()
                && SetphoneBridgeActivity.SAFE_REMOTE_CREDENTIAL.matcher(groupId).matches()
                && SetphoneBridgeActivity.SAFE_REMOTE_CREDENTIAL.matcher(deviceId).matches()
                && name.length() >= 2;
    }

    /**
     * Takes alternating keys and values. An odd count or a non-String key throws inside the try
     * and leaves the pairs put so far.
     */
    private static JSONObject json(Object... fields) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < fields.length; index += 2) value.put((String) fields[index], fields[index + 1]);
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Each instance holds the identity it answers discover probes with.
     */
    private final class Server extends WebSocketServer {
        final String projectId, groupId, deviceId, name;

        Server(int port, String projectId, String groupId, String deviceId, String name) {
            // Accepts only the RFC 6455 draft with no extensions and frames of up to 1048576
            // bytes.
            super(new InetSocketAddress(port), Collections.singletonList(new Draft_6455(Collections.emptyList(), 1048576)));
            this.projectId = projectId; this.groupId = groupId; this.deviceId = deviceId; this.name = name;
            // Lets a new server bind the port while the old socket still lingers after its close.
            setReuseAddr(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            // Any other path is refused during the handshake, before onOpen, so the page sees no
            // event for it.
            if (!"/remote".equals(request.getResourceDescriptor())) throw new InvalidDataException(CloseFrame.REFUSE);
            return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
        }

        /**
         * Marks running only if this instance has not been replaced in the meantime.
         */
        @Override public void onStart() { main.post(() -> { if (server == this) running = true; }); }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            // The random id becomes the clientId in every event of this connection.
            connection.setAttachment(UUID.randomUUID().toString());
            client(connection, "open", "", 0);
        }

        /**
         * A discover probe is answered here and never reaches the page; a probe for another
         * project is closed without a host.
         */
        @Override
        public void onMessage(WebSocket connection, String message) {
            JSONObject probe;
            try { probe = new JSONObject(message); } catch (Exception notJson) { probe = null; }
            // Anything that is not a version 1 discover object, including text that is not JSON,
            // goes to the page unchanged.
            if (probe == null || probe.optInt("v") != 1 || !"discover".equals(probe.optString("type"))) {
                client(connection, "message", message, 0);
            } else if (projectId.equals(probe.optString("project_id"))) {
                // Echoes the probe's nonce together with this server's project, group, device,
                // name and port.
                connection.send(json("v", 1, "type", "discovery", "nonce", probe.optString("nonce"),
                        "project_id", projectId, "group_id", groupId, "device_id", deviceId,
                        "name", name, "port", getPort()).toString());
            } else {
                connection.close(CloseFrame.NORMAL);
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            // A probe connection already emitted an open event, so the page also sees its close.
            client(connection, "close", "", code);
        }

        @Override
        public void onError(WebSocket connection, Exception error) {
            // Without a connection the server itself failed, for example to bind its port.
            if (connection == null) main.post(() -> { if (server == this) running = false; });
        }

        private void client(WebSocket connection, String event, String message, int code) {
            JSONObject value = json("type", "client", "clientId", connection.getAttachment(),
                    "event", event, "message", message, "code", code);
            // The event is built on the library thread; only its delivery is checked against the
            // current server.
            main.post(() -> { if (server == this) emit.accept(value); });
        }
    }
}
