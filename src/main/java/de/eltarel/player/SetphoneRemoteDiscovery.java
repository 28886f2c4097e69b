/*
 * Advertises this device as a DNS-SD service through Android NSD, browses for peers in the same
 * project, and reports the resolved peers as JSON. Publication is stored as a desired Runnable and
 * re-run after a delay whenever registration fails or the service is unregistered while still
 * wanted. Browsing runs in a single DiscoverySession per project. Each discover call takes a
 * snapshot that completes with the current host list at a clamped deadline, and the session closes
 * after it has gone 12 s without a new snapshot. Every public method posts its work to the main
 * looper, and the NSD callbacks post their results there too, so all mutable state is touched on
 * one thread. On API level 36 and above each service is tracked with a ServiceInfoCallback; below
 * that, services are resolved one at a time from a queue, re-resolved every second, and hosts age
 * out after 12 s.
 */
package de.eltarel.player;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class SetphoneRemoteDiscovery {
    /**
     * Used for both registration and browsing; reported types are compared through normalizeType,
     * so a missing trailing dot or different letter case still matches.
     */
    static final String SERVICE_TYPE = "_setphone._tcp.";
    /**
     * Serves as both the idle time after the last snapshot before a session closes and, without
     * tracked service info, the age at which a resolved host stops counting.
     */
    private static final long HOST_TTL_MS = 12_000L;
    /**
     * Lower bound for the snapshot deadline; with the 5000 ms cap in snapshot, a request of 100 ms
     * waits 800 ms and one of 9000 ms waits 5000 ms.
     */
    private static final int MIN_SNAPSHOT_MS = 800;
    private static final int RETRY_DELAY_MS = 5_000;

    /**
     * Receives either a whole snapshot result or, when used as hostUpdateListener, a single host
     * object that is new or has changed.
     */
    interface Completion {
        void complete(JSONObject result);
    }

    private final NsdManager nsdManager;
    private final WifiManager wifiManager;
    /**
     * The fields below are read and written only in tasks run on this main-looper handler, so they
     * need no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null; when set, it is called for each host JSON that differs in string form from the
     * one previously held for the same service.
     */
    private final Completion hostUpdateListener;
    /**
     * Holds at most one session: discover reuses it for the same project and closes it when a
     * different project is requested.
     */
    private DiscoverySession activeSession;
    private WifiManager.MulticastLock multicastLock;
    private NsdManager.RegistrationListener registrationListener;
    /**
     * The publication the caller still wants; a pending retry runs only if this is still the same
     * instance, so a later publish or unpublish voids it.
     */
    private Runnable desiredPublication;
    /**
     * Kept so an older retry can be removed before a new one is scheduled, and removed on
     * unpublish.
     */
    private Runnable publicationRetry;

    /**
     * Addresses to try for one device, IPv4 first, plus the socket factory of the network it was
     * found on, or null when that is unknown.
     */
    static final class ConnectionTargets {
        final List<InetAddress> addresses;
        final SocketFactory socketFactory;

        ConnectionTargets(List<InetAddress> addresses, SocketFactory socketFactory) {
            this.addresses = addresses; this.socketFactory = socketFactory;
        }
    }

    SetphoneRemoteDiscovery(Context context) {
        this(context, null);
    }

    SetphoneRemoteDiscovery(Context context, Completion hostUpdateListener) {
        this.hostUpdateListener = hostUpdateListener;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Always unpublishes first and validates afterwards, so empty ids or a name shorter than two
     * characters leave nothing published rather than keeping an older registration.
     */
    void publish(String projectId, String groupId, String deviceId,
            String name, boolean controlAvailable) {
        mainHandler.post(() -> {
            unpublishOnMain();
            if (nsdManager == null || projectId.isEmpty() || groupId.isEmpty()
                    || deviceId.isEmpty() || name.length() < 2) return;
            // Captured as a Runnable so retries repeat the registration with exactly these
            // arguments.
            desiredPublication = () -> registerOnMain(
                    projectId, groupId, deviceId, name, controlAvailable);
            desiredPublication.run();
        });
    }

    private void registerOnMain(String projectId, String groupId,
            String deviceId, String name, boolean controlAvailable) {
        acquireMulticastLock();
        NsdServiceInfo info = new NsdServiceInfo();
        // Service name takes up to 12 characters of the device id and 8 of the group id; device
        // "abcdefghijklmnop" with group "0123456789" gives "FilmApp-abcdefghijkl-01234567".
        info.setServiceName("FilmApp-" +
                deviceId.substring(0, Math.min(12, deviceId.length())) + "-" +
                groupId.substring(0, Math.min(8, groupId.length())));
        info.setServiceType(SERVICE_TYPE);
        // Fixed port that addResolved also requires from every peer.
        info.setPort(47365);
        // These TXT attributes carry the identity that addResolved reads back; control is encoded
        // as "1" or "0".
        info.setAttribute("project", projectId);
        info.setAttribute("group", groupId);
        info.setAttribute("device", deviceId);
        info.setAttribute("name", name);
        info.setAttribute("control", controlAvailable ? "1" : "0");
        // Every outcome except success, including an unregistration, leads to a retry; since
        // unpublishOnMain clears registrationListener first, the unregistration it triggers is
        // ignored by the identity check.
        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {}
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                mainHandler.post(() -> retryPublicationAfterFailure(this));
            }
            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                mainHandler.post(() -> retryPublicationAfterFailure(this));
            }
            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                mainHandler.post(() -> retryPublicationAfterFailure(this));
            }
        };
        // Stored before registering so that a synchronous failure in the catch block still passes
        // the identity check in retryPublicationAfterFailure.
        registrationListener = listener;
        try { nsdManager.registerService(
                info, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException ignored) { retryPublicationAfterFailure(listener); }
    }

    private void retryPublicationAfterFailure(
            NsdManager.RegistrationListener failedListener) {
        // Events from a listener that has been replaced or cleared are ignored, so stale failures
        // schedule nothing.
        if (registrationListener != failedListener) return;
        registrationListener = null;
        Runnable publication = desiredPublication;
        if (publication == null) return;
        // Keeps at most one retry pending.
        if (publicationRetry != null) mainHandler.removeCallbacks(publicationRetry);
        publicationRetry = () -> {
            publicationRetry = null;
            // Comparing instances means a publish with new arguments or an unpublish during the
            // delay turns this retry into a no-op.
            if (desiredPublication == publication) publication.run();
        };
        mainHandler.postDelayed(publicationRetry, RETRY_DELAY_MS);
    }

    void unpublish() { mainHandler.post(this::unpublishOnMain); }

    /**
     * The result is delivered through completion on the main thread; if NSD is missing or the
     * project id is empty, a failure object is returned at once.
     */
    void discover(String projectId, int timeoutMs, Completion completion) {
        mainHandler.post(() -> {
            if (nsdManager == null || projectId.isEmpty()) {
                completion.complete(failure("Remote discovery is unavailable."));
                return;
            }
            // Closing also clears activeSession, so the branch below then creates a fresh session
            // for the new project.
            if (activeSession != null && !activeSession.projectId.equals(projectId)) {
                activeSession.close();
            }
            acquireMulticastLock();
            if (activeSession == null) {
                DiscoverySession session = new DiscoverySession(projectId);
                activeSession = session;
                // The snapshot is armed before start, so that if start fails and closes the
                // session, the caller still receives an ok=false result.
                session.snapshot(timeoutMs, completion);
                session.start();
            } else {
                // An existing session answers from what it already knows and re-resolves its
                // services; any snapshot still pending is finished first.
                activeSession.snapshot(timeoutMs, completion);
            }
        });
    }

    /**
     * Yields an empty list and a null factory when there is no session for this project, the
     * device is unknown, or (without tracked info) it was last resolved 12 s or more ago;
     * otherwise it yields a copy of the stored address list.
     */
    void connectionAddresses(String homeGroupId, String projectId, String deviceId,
            Consumer<ConnectionTargets> callback) {
        mainHandler.post(() -> {
            DiscoverySession session = activeSession;
            if (session == null || !session.projectId.equals(projectId) ||
                    !session.hosts.containsKey(deviceId) ||
                    (!session.usesTrackedServiceInfo() &&
                            SystemClock.elapsedRealtime() -
                            session.resolvedAt.getOrDefault(deviceId, 0L) >= HOST_TTL_MS)) {
                callback.accept(new ConnectionTargets(Collections.emptyList(), null));
            } else {
                callback.accept(new ConnectionTargets(new ArrayList<>(
                        session.hostAddresses.getOrDefault(deviceId, Collections.emptyList())),
                        session.hostSocketFactories.get(deviceId)));
            }
        });
    }

    /**
     * Ends browsing only; the publication and the multicast lock stay in place.
     */
    void stopBrowsing() {
        mainHandler.post(() -> {
            DiscoverySession session = activeSession;
            if (session != null) session.close();
        });
    }

    /**
     * Full teardown; this is the only place where the multicast lock is released.
     */
    void destroy() {
        mainHandler.post(() -> {
            DiscoverySession session = activeSession; if (session != null) session.close();
            unpublishOnMain();
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
            multicastLock = null;
        });
    }

    private void unpublishOnMain() {
        // Cleared before unregistering, so the onServiceUnregistered event that follows finds no
        // publication to retry.
        desiredPublication = null;
        if (publicationRetry != null) mainHandler.removeCallbacks(publicationRetry);
        publicationRetry = null;
        NsdManager.RegistrationListener listener = registrationListener;
        registrationListener = null;
        if (nsdManager != null && listener != null) {
            try { nsdManager.unregisterService(listener); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * The lock is not reference counted, so the single release in destroy frees it however many
     * times acquire was reached; the isHeld check avoids creating a new lock on each call.
     */
    private void acquireMulticastLock() {
        if (wifiManager == null) return;
        if (multicastLock != null && multicastLock.isHeld()) return;
        multicastLock = wifiManager.createMulticastLock("setphone-remote-discovery");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    /**
     * The session is itself the discovery listener. Maps keyed by service key (name plus type)
     * hold the found services, maps keyed by the TXT device id hold the resolved results, and
     * serviceDevices links a service key to its device.
     */
    private final class DiscoverySession implements NsdManager.DiscoveryListener {
        private final String projectId;
        private final Map<String, NsdServiceInfo> services = new LinkedHashMap<>();
        private final Map<String, String> serviceDevices = new HashMap<>();
        /**
         * Time of the last accepted resolution for each device, in elapsedRealtime milliseconds.
         */
        private final Map<String, Long> resolvedAt = new HashMap<>();
        /**
         * Service keys that are waiting in resolveQueue or being resolved, so that each service is
         * queued at most once.
         */
        private final Set<String> queued = new HashSet<>();
        private final Map<String, JSONObject> hosts = new LinkedHashMap<>();
        private final Map<String, List<InetAddress>> hostAddresses = new HashMap<>();
        private final Map<String, SocketFactory> hostSocketFactories = new HashMap<>();
        private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
        private final Map<String, NsdManager.ServiceInfoCallback> serviceInfoCallbacks =
                new HashMap<>();
        /**
         * resolving is true while a legacy resolveService call is in flight, because resolutions
         * are issued strictly one at a time.
         */
        private boolean resolving, closed;
        /**
         * Completion of the pending snapshot, or null when none is pending.
         */
        private Completion completion;
        private final Runnable snapshotDeadline = () -> finishSnapshot(true);
        private final Runnable idleDeadline = this::close;
        // Without tracked service info, known services are re-resolved periodically.
        private final Runnable legacyRefresh = this::refreshLegacyServices;

        DiscoverySession(String projectId) { this.projectId = projectId; }

        /**
         * Each call also pushes the idle close back by 12 s, so the session stays open as long as
         * discover is called at least that often; a timeout of 0 still waits 800 ms.
         */
        void snapshot(int timeoutMs, Completion callback) {
            finishSnapshot(false);
            completion = callback;
            mainHandler.postDelayed(snapshotDeadline,
                    Math.max(MIN_SNAPSHOT_MS, Math.min(timeoutMs, 5_000)));
            mainHandler.removeCallbacks(idleDeadline);
            mainHandler.postDelayed(idleDeadline, HOST_TTL_MS);
            // Re-resolves known services so the snapshot reflects current data; in legacy mode
            // services that are already queued are skipped through the queued set.
            for (NsdServiceInfo info : new ArrayList<>(services.values())) {
                resolve(info);
            }
        }

        /**
         * A service named "FilmApp-x-y" with type "_setphone._tcp." gets the key
         * "FilmApp-x-y\n_setphone._tcp".
         */
        private String serviceKey(NsdServiceInfo info) {
            return info.getServiceName() + "\n" + normalizeType(info.getServiceType());
        }

        /**
         * On API level 36 and above a tracking callback is registered once per key; otherwise the
         * service joins the serial resolve queue.
         */
        private void resolve(NsdServiceInfo info) {
            if (closed) return;
            if (usesTrackedServiceInfo()) {
                trackService(info);
            } else if (queued.add(serviceKey(info))) {
                resolveQueue.add(info);
                resolveNext();
            }
        }

        /**
         * If browsing cannot start, close answers the pending snapshot with ok=false and clears
         * activeSession.
         */
        void start() {
            try {
                nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this);
                if (!usesTrackedServiceInfo()) {
                    mainHandler.postDelayed(legacyRefresh, 1_000L);
                }
            }
            catch (RuntimeException ignored) { close(); }
        }

        /**
         * Reschedules itself every second until the session is closed; close removes the pending
         * run.
         */
        private void refreshLegacyServices() {
            if (closed) return;
            for (NsdServiceInfo info : new ArrayList<>(services.values())) resolve(info);
            mainHandler.postDelayed(legacyRefresh, 1_000L);
        }

        @Override public void onDiscoveryStarted(String type) {}

        /**
         * Services of other types are dropped, and putIfAbsent keeps the first NsdServiceInfo for
         * a key, which the identity checks in resolveNext rely on.
         */
        @Override public void onServiceFound(NsdServiceInfo info) {
            mainHandler.post(() -> {
                if (closed || !normalizeType(info.getServiceType()).equals(
                        normalizeType(SERVICE_TYPE))) return;
                services.putIfAbsent(serviceKey(info), info);
                resolve(services.get(serviceKey(info)));
            });
        }

        @Override public void onServiceLost(NsdServiceInfo info) {
            mainHandler.post(() -> forgetService(serviceKey(info)));
        }

        /**
         * Once the key is gone from services, queued entries for it are skipped by resolveNext and
         * late results are dropped by addResolved.
         */
        private void forgetService(String key) {
            services.remove(key);
            forgetResolvedService(key);
            if (usesTrackedServiceInfo()) {
                NsdManager.ServiceInfoCallback callback = serviceInfoCallbacks.remove(key);
                if (callback != null) {
                    try { nsdManager.unregisterServiceInfoCallback(callback); }
                    catch (RuntimeException ignored) {}
                }
            }
        }

        /**
         * Removes every per-device entry linked to the key but leaves the service itself in
         * services.
         */
        private void forgetResolvedService(String key) {
            String lostDevice = serviceDevices.remove(key);
            if (lostDevice != null) {
                hosts.remove(lostDevice);
                hostAddresses.remove(lostDevice);
                hostSocketFactories.remove(lostDevice);
                resolvedAt.remove(lostDevice);
            }
        }

        /**
         * A stop initiated by the system ends the session; the closed check skips the stop that
         * close itself triggered.
         */
        @Override public void onDiscoveryStopped(String type) {
            mainHandler.post(() -> { if (!closed) close(); });
        }

        @Override
        public void onStartDiscoveryFailed(String type, int errorCode) { mainHandler.post(this::close); }

        @Override
        public void onStopDiscoveryFailed(String type, int errorCode) {}

        /**
         * Callbacks run through an executor that posts to the main handler, and each one checks
         * that it is still the callback registered for its key, so events from a removed callback
         * are ignored.
         */
        private void trackService(NsdServiceInfo info) {
            String key = serviceKey(info);
            if (serviceInfoCallbacks.containsKey(key)) return;
            NsdManager.ServiceInfoCallback callback = new NsdManager.ServiceInfoCallback() {
                @Override
                public void onServiceUpdated(NsdServiceInfo resolved) {
                    if (serviceInfoCallbacks.get(key) == this) addResolved(resolved);
                }
                @Override
                public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                    if (serviceInfoCallbacks.get(key) == this) {
                        serviceInfoCallbacks.remove(key);
                        forgetResolvedService(key);
                    }
                }
                @Override
                public void onServiceLost() {
                    // Only the resolved host is dropped; the callback stays registered, so a
                    // reappearing service is reported again through onServiceUpdated.
                    if (serviceInfoCallbacks.get(key) == this) forgetResolvedService(key);
                }
                @Override
                public void onServiceInfoCallbackUnregistered() {
                    if (serviceInfoCallbacks.get(key) != this) return;
                    serviceInfoCallbacks.remove(key);
                    forgetResolvedService(key);
                }
            };
            // Put before registering so the callbacks' identity checks match, and removed again if
            // registration throws.
            serviceInfoCallbacks.put(key, callback);
            try {
                nsdManager.registerServiceInfoCallback(
                        info, runnable -> mainHandler.post(runnable), callback);
            } catch (RuntimeException ignored) {
                serviceInfoCallbacks.remove(key);
            }
        }

        /**
         * Legacy path that resolves one queued service and chains to the next on every outcome;
         * resolving must be reset on each branch or the queue stalls.
         */
        private void resolveNext() {
            if (closed || resolving || resolveQueue.isEmpty()) return;
            resolving = true;
            NsdServiceInfo service = resolveQueue.removeFirst();
            String key = serviceKey(service);
            // A service lost while it waited in the queue is skipped, and the next one is tried.
            if (!services.containsKey(key)) {
                queued.remove(key);
                resolving = false;
                resolveNext();
                return;
            }
            try {
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        mainHandler.post(() -> { queued.remove(key); resolving = false; resolveNext(); });
                    }
                    @Override public void onServiceResolved(NsdServiceInfo resolved) {
                        mainHandler.post(() -> {
                            queued.remove(key); resolving = false;
                            // Applied only if the stored service is still the same object, so a
                            // result for a service that was lost and found again is discarded.
                            if (services.get(key) == service) addResolved(resolved);
                            resolveNext();
                        });
                    }
                });
            } catch (RuntimeException ignored) {
                queued.remove(key); resolving = false; resolveNext();
            }
        }

        /**
         * Replaces the old mapping for this service first, so a TXT record that now names another
         * device leaves no stale host; a result that fails validation leaves the service with no
         * host at all.
         */
        private void addResolved(NsdServiceInfo info) {
            if (closed || !services.containsKey(serviceKey(info))) return;
            // Read before forgetResolvedService removes it, so that the change check further down
            // can compare against it.
            JSONObject previous = hosts.get(serviceDevices.get(serviceKey(info)));
            forgetResolvedService(serviceKey(info));
            Map<String, byte[]> attributes = info.getAttributes();
            String project = attribute(attributes, "project");
            String group = attribute(attributes, "group");
            String device = attribute(attributes, "device");
            String name = attribute(attributes, "name");
            // Any value other than "0", including a missing attribute, counts as control
            // available.
            boolean control = !"0".equals(attribute(attributes, "control"));
            List<InetAddress> lanAddresses = lanAddresses(info);
            InetAddress address = lanAddresses.isEmpty() ? null : lanAddresses.get(0);
            // Requires the same project, device and group ids of at least 16 characters, at least
            // one LAN address, and the fixed port.
            if (!projectId.equals(project) || device.length() < 16 ||
                    group.length() < 16 || address == null ||
                    info.getPort() != 47365) {
                return;
            }
            try {
                hostAddresses.put(device, lanAddresses);
                // Removed so that a factory from an earlier resolution is not kept when the
                // network is now unknown.
                hostSocketFactories.remove(device);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        info.getNetwork() != null) {
                    hostSocketFactories.put(device, info.getNetwork().getSocketFactory());
                }
                serviceDevices.put(serviceKey(info), device);
                resolvedAt.put(device, SystemClock.elapsedRealtime());
                hosts.put(device, new JSONObject()
                        .put("deviceId", device).put("projectId", project)
                        .put("groupId", group)
                        .put("name", name.isEmpty() ? info.getServiceName() : name)
                        .put("controlAvailable", control)
                        .put("address", address.getHostAddress())
                        .put("port", info.getPort()));
                JSONObject current = hosts.get(device);
                // A repeated resolution with identical attributes and first address produces the
                // same string, so the listener is not called again.
                if (hostUpdateListener != null &&
                        (previous == null || !previous.toString().equals(
                                current.toString()))) {
                    hostUpdateListener.complete(current);
                }
            } catch (Exception ignored) {}
        }

        /**
         * Idempotent. The pending snapshot is answered with ok=false while hosts still hold data,
         * and activeSession is cleared only if it still points to this session.
         */
        void close() {
            if (closed) return;
            closed = true;
            mainHandler.removeCallbacks(legacyRefresh);
            mainHandler.removeCallbacks(idleDeadline);
            finishSnapshot(false);
            if (usesTrackedServiceInfo()) {
                for (NsdManager.ServiceInfoCallback callback :
                        new ArrayList<>(serviceInfoCallbacks.values())) {
                    try { nsdManager.unregisterServiceInfoCallback(callback); }
                    catch (RuntimeException ignored) {}
                }
                serviceInfoCallbacks.clear();
            }
            try { nsdManager.stopServiceDiscovery(this); } catch (RuntimeException ignored) {}
            if (activeSession == this) activeSession = null;
            services.clear(); serviceDevices.clear(); hosts.clear(); resolvedAt.clear();
            resolveQueue.clear(); queued.clear();
        }

        /**
         * A true result carries a null reason and a false one carries the failure text. In legacy
         * mode, stale hosts are removed from the map itself, not only from the result: a host
         * resolved at 10000 ms is dropped at 22000 ms because 12000 >= 12000.
         */
        private void finishSnapshot(boolean ok) {
            mainHandler.removeCallbacks(snapshotDeadline);
            Completion callback = completion; completion = null;
            if (callback == null) return;
            if (!usesTrackedServiceInfo()) {
                long now = SystemClock.elapsedRealtime();
                hosts.entrySet().removeIf(entry ->
                        now - resolvedAt.getOrDefault(entry.getKey(), 0L) >= HOST_TTL_MS);
            }
            JSONArray array = new JSONArray();
            for (JSONObject host : hosts.values()) array.put(host);
            try {
                callback.complete(new JSONObject().put("ok", ok).put("hosts", array)
                        .put("reason", ok ? JSONObject.NULL : "Remote discovery failed."));
            } catch (Exception ignored) {
                callback.complete(failure("Remote discovery failed."));
            }
        }

        /**
         * Takes every reported host address on API level 34 and above, otherwise the single host
         * address, and keeps only LAN addresses; List.sort is stable, so each address family keeps
         * its reported order.
         */
        private List<InetAddress> lanAddresses(NsdServiceInfo info) {
            List<InetAddress> candidates;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                candidates = info.getHostAddresses();
            } else {
                InetAddress address = info.getHost();
                candidates = address == null ? Collections.emptyList()
                        : Collections.singletonList(address);
            }
            List<InetAddress> lanAddresses = new ArrayList<>();
            for (InetAddress address : candidates) {
                if (isLanAddress(address)) lanAddresses.add(address);
            }
            // IPv4 addresses first, IPv6 kept as fallback.
            lanAddresses.sort((left, right) -> Boolean.compare(
                    !(left instanceof Inet4Address), !(right instanceof Inet4Address)));
            return lanAddresses;
        }

        /**
         * Tracked mode applies from API level 36 upward.
         */
        private boolean usesTrackedServiceInfo() {
            return Build.VERSION.SDK_INT >= 36;
        }
    }

    /**
     * A missing attribute reads as an empty string, which addResolved then rejects through its
     * length or equality checks.
     */
    private static String attribute(Map<String, byte[]> attributes, String key) {
        byte[] value = attributes.get(key);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Lowercases the type and strips one leading and one trailing dot; null gives an empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) return "";
        return type.toLowerCase(Locale.ROOT).replaceAll("^\\.|\\.$", "");
    }

    /**
     * IPv6 accepts link-local, unique-local fc00::/7 and global unicast 2000::/3; a first byte of
     * 0xfd masks to 0xfc and 0x2a masks to 0x20, so both pass.
     */
    static boolean isLanAddress(InetAddress address) {
        if (address instanceof Inet4Address) return isPrivateLanIpv4(address.getHostAddress());
        if (address instanceof Inet6Address) {
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                    address.isMulticastAddress()) {
                return false;
            }
            byte first = address.getAddress()[0];
            return address.isLinkLocalAddress() || (first & 0xfe) == 0xfc ||
                    (first & 0xe0) == 0x20;
        }
        return false;
    }

    private static boolean isPrivateLanIpv4(String value) {
        String[] parts = value.split("\\.");
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        try {
            for (int index = 0; index < 4; index += 1) {
                octets[index] = Integer.parseInt(parts[index]);
                if (octets[index] < 0 || octets[index] > 255) return false;
            }
        } catch (NumberFormatException ignored) { return false; }
        return octets[0] == 10 ||
                (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) ||
                (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 169 && octets[1] == 254);
    }

    /**
     * Same shape as a snapshot result but with empty hosts; if building it throws, an empty object
     * is returned instead.
     */
    private static JSONObject failure(String reason) {
        try { return new JSONObject().put("ok", false).put("reason", reason)
                .put("hosts", new JSONArray()); }
        catch (Exception ignored) { return new JSONObject(); }
    }

}
