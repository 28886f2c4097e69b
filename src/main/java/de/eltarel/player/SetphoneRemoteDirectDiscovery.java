/*
 * Finds peers on the local IPv4 subnets by opening a socket to each candidate address, sending a
 * discover message and checking the reply. update fills a queue with known peers first, plus the
 * subnet addresses when a sweep is due. pump keeps up to eight probes open, each with a 1.5 s
 * deadline, and event and finish react to socket callbacks and refill the queue. Valid replies are
 * stored in peers and seen by device id, and entries older than 12 s are dropped or ignored. merge
 * and targets give callers the fresh peers, and stop resets all state; it also runs 12 s after the
 * last update.
 */
package de.eltarel.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SetphoneRemoteDirectDiscovery {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SetphoneRemoteSockets sockets = new SetphoneRemoteSockets(this::event);
    /**
     * Open probes keyed by random socket id; the size of this map limits how many probes pump runs
     * at once.
     */
    private final Map<String, Probe> active = new HashMap<>();
    private final Map<String, JSONObject> peers = new LinkedHashMap<>();
    /**
     * Last valid reply time per device id, in elapsedRealtime milliseconds, checked against a
     * 12000 ms freshness window.
     */
    private final Map<String, Long> seen = new HashMap<>();
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * Posted again on every update, so discovery stops itself 12 s after the last call.
     */
    private final Runnable idle = this::stop;
    private String project = "";
    /**
     * Comma-joined candidate list; a change here means the local network changed.
     */
    private String fingerprint = "";
    /**
     * Zero after stop, so the first update after a reset always sweeps.
     */
    private long nextSweep;

    void update(String nextProject, boolean fastSweep) {
        var candidates = localCandidates();
        var nextFingerprint = String.join(",", candidates);
        // Peers belong to one project and one network, so a change to either discards every probe
        // and peer.
        if (!project.equals(nextProject) || !fingerprint.equals(nextFingerprint)) {
            stop();
            project = nextProject;
            fingerprint = nextFingerprint;
        }
        main.removeCallbacks(idle);
        main.postDelayed(idle, 12000);
        var now = SystemClock.elapsedRealtime();
        // A peer missing from seen counts as time 0 and is therefore stale.
        peers.entrySet().removeIf(entry -> now - seen.getOrDefault(entry.getKey(), 0L) >= 12000);
        var known = new ArrayList<String>();
        for (var host : peers.values()) known.add(host.optString("address"));
        // While probes are still running, only move known peers to the front of the queue
        if (!active.isEmpty() || !pending.isEmpty()) {
            // Addresses already in the queue keep their place.
            for (var address : known) {
                if (!pending.contains(address)) pending.addFirst(address);
            }
            return;
        }
        // When no probe is running, known peers are probed again on every update. With fastSweep
        // at now=50000, nextSweep becomes 80000, so updates before that time only re-probe known
        // peers.
        pending.addAll(known);
        if (now >= nextSweep) {
            for (var address : candidates) {
                if (!known.contains(address)) pending.add(address);
            }
            nextSweep = now + (fastSweep ? 30000 : 120000);
        }
        pump();
    }

    /**
     * Adds each fresh peer to the response's hosts unless a host with the same deviceId is already
     * listed, and sets ok when any fresh peer exists. Changes the response in place and returns it
     * unchanged after a failure partway through.
     */
    JSONObject merge(JSONObject response) {
        try {
            var hosts = response.optJSONArray("hosts");
            if (hosts == null) hosts = new JSONArray();
            var ids = new HashSet<String>();
            for (int i = 0; i < hosts.length(); i++) ids.add(hosts.getJSONObject(i).optString("deviceId"));
            var now = SystemClock.elapsedRealtime();
            boolean fresh = false;
            for (var entry : peers.entrySet()) {
                if (now - seen.getOrDefault(entry.getKey(), 0L) >= 12000) continue;
                if (!ids.contains(entry.getKey())) hosts.put(entry.getValue());
                fresh = true;
            }
            response.put("hosts", hosts);
            if (fresh) response.put("ok", true);
        } catch (Exception ignored) {}
        return response;
    }

    /**
     * Returns at most one address: the stored address of the peer, only if the project matches and
     * the peer replied less than 12 s ago. Otherwise the list is empty.
     */
    SetphoneRemoteDiscovery.ConnectionTargets targets(String targetProject, String deviceId) {
        var addresses = new ArrayList<InetAddress>();
        if (project.equals(targetProject) && peers.containsKey(deviceId)
                && SystemClock.elapsedRealtime() - seen.getOrDefault(deviceId, 0L) < 12000) {
            try {
                addresses.add(InetAddress.getByName(peers.get(deviceId).optString("address")));
            } catch (Exception ignored) {}
        }
        return new SetphoneRemoteDiscovery.ConnectionTargets(addresses, null);
    }

    void stop() {
        main.removeCallbacks(idle);
        pending.clear();
        // Pending deadlines are cancelled before active is cleared, so none of them fire after the
        // reset.
        for (var probe : active.values()) main.removeCallbacks(probe.deadline);
        active.clear();
        sockets.closeAll();
        peers.clear(); seen.clear();
        project = ""; fingerprint = ""; nextSweep = 0;
    }

    private void pump() {
        while (active.size() < 8 && !pending.isEmpty()) {
            var address = pending.remove();
            // The socket id is also sent as the nonce, so a reply must echo the id of the socket
            // it arrived on.
            var socketId = UUID.randomUUID().toString();
            var deadline = (Runnable) () -> finish(socketId);
            active.put(socketId, new Probe(address, project, deadline));
            main.postDelayed(deadline, 1500);
            try {
                sockets.open(socketId, new SetphoneRemoteDiscovery.ConnectionTargets(
                    Collections.singletonList(InetAddress.getByName(address)), null));
            } catch (Exception e) {
                // A failed address lookup or open ends the probe at once, and the loop goes on to
                // the next address.
                finish(socketId);
            }
        }
    }

    private void event(JSONObject event) {
        var socketId = event.optString("socketId");
        var probe = active.get(socketId);
        // Events for probes that are already finished or timed out are ignored.
        if (probe == null) return;
        try {
            switch (event.optString("event")) {
                case "open" -> sockets.send(socketId, new JSONObject().put("v", 1)
                    .put("type", "discover").put("project_id", probe.project).put("nonce", socketId).toString());
                case "message" -> {
                    var host = validatedHost(event.optString("message"), probe.project, socketId, probe.address);
                    if (host != null) {
                        var deviceId = host.getString("deviceId");
                        peers.put(deviceId, host);
                        seen.put(deviceId, SystemClock.elapsedRealtime());
                    }
                    // Any message ends the probe, whether or not it was a valid reply.
                    finish(socketId);
                }
                case "close" -> finish(socketId);
            }
        } catch (Exception ignored) {
            finish(socketId);
        }
    }

    /**
     * Safe to call twice: only the first call finds the probe in active. Posting pump refills the
     * slot on a later main-loop pass, not inside the callback or the pump loop.
     */
    private void finish(String socketId) {
        var probe = active.remove(socketId);
        if (probe == null) return;
        main.removeCallbacks(probe.deadline);
        sockets.close(socketId);
        main.post(this::pump);
    }

    /**
     * Accepts only a JSON body of at most 2048 characters with v 1, type discovery, the matching
     * nonce and project, port 47365, and ids and a name of bounded length. Any parse error gives
     * null. The result records the probed address, not an address from the message.
     */
    static JSONObject validatedHost(String body, String project, String nonce, String address) {
        try {
            if (body.length() > 2048) return null;
            var message = new JSONObject(body);
            var groupId = message.optString("group_id");
            var deviceId = message.optString("device_id");
            var name = message.optString("name");
            if (message.optInt("v") != 1 || !"discovery".equals(message.optString("type"))
                || !nonce.equals(message.optString("nonce")) || !project.equals(message.optString("project_id"))
                || message.optInt("port") != 47365 || groupId.length() < 16 || groupId.length() > 128
                || deviceId.length() < 16 || deviceId.length() > 128 || name.length() < 2 || name.length() > 48) return null;
            return new JSONObject().put("projectId", project).put("groupId", groupId).put("deviceId", deviceId)
                .put("name", name).put("address", address).put("port", 47365).put("controlAvailable", true);
        } catch (Exception e) {
            return null;
        }
    }

    static List<String> subnetCandidates(String address, int prefix) {
        var result = new ArrayList<String>();
        if (prefix < 1 || prefix > 30) return result;
        try {
            var inet = InetAddress.getByName(address);
            if (!(inet instanceof Inet4Address) || !SetphoneRemoteDiscovery.isLanAddress(inet) || inet.isLinkLocalAddress()) return result;
            var raw = inet.getAddress();
            long ip = 0;
            // Packs the four bytes big-endian into a long; the 0xff mask stops sign extension.
            for (var b : raw) ip = (ip << 8) | (b & 0xffL);
            // Networks larger than /24 are limited to the /24 around the local address
            long mask = (0xffffffffL << (32 - Math.max(24, prefix))) & 0xffffffffL;
            long network = ip & mask;
            long broadcast = network | (~mask & 0xffffffffL);
            for (long host = network + 1; host < broadcast; host++) {
                if (host == ip) continue;
                result.add((host >> 24) + "." + ((host >> 16) & 0xff) + "." + ((host >> 8) & 0xff) + "." + (host & 0xff));
            }
        } catch (Exception ignored) {}
        return result;
    }

    private static List<String> localCandidates() {
        var locals = new HashSet<String>();
        var result = new TreeSet<String>();
        try {
            var interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return new ArrayList<>();
            for (var network : Collections.list(interfaces)) {
                if (!network.isUp() || network.isLoopback() || network.isPointToPoint()) continue;
                for (var cidr : network.getInterfaceAddresses()) {
                    locals.add(cidr.getAddress().getHostAddress());
                    result.addAll(subnetCandidates(cidr.getAddress().getHostAddress(), cidr.getNetworkPrefixLength()));
                }
            }
        } catch (Exception ignored) {}
        // Leaves out this device's own addresses on every interface, not only on the subnet each
        // came from.
        result.removeAll(locals);
        var list = new ArrayList<>(result);
        // Keeps at most the first 508 addresses in string order.
        return new ArrayList<>(list.subList(0, Math.min(508, list.size())));
    }

    /**
     * The project is captured when the probe starts, and the reply is checked against that value.
     */
    private record Probe(String address, String project, Runnable deadline) {}
}
