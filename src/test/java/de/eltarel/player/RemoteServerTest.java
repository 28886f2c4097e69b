/*
 * Runs the remote-control server jobs on loopback: starting with group credentials, answering
 * discovery probes, relaying frames between the page and a socket client, publishing and resolving
 * an NSD record, and opening page sockets to a discovered host. A SetphoneRemoteSockets client
 * collects its events in clientEvents, and clientEvent polls that list until a socket reports a
 * given event. The server listens on fixed port 47365, so releasePort closes the client, destroys
 * the activity and waits until the port is free before the next test.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

/** Jobs 14-16 on loopback, inside the test JVM's own network namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServerTest {
    /**
     * Group, token and device values long enough to pass the credential checks, unlike the token
     * "short".
     */
    private static final String GROUP = "group-0123456789abcdef";
    private static final String TOKEN = "token-0123456789abcdef";
    private static final String DEVICE = "device-0123456789abcdef";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<JSONObject> clientEvents = new CopyOnWriteArrayList<>();
    /**
     * Socket events arrive on other threads, so they go into a copy-on-write list.
     */
    private final SetphoneRemoteSockets client = new SetphoneRemoteSockets(clientEvents::add);

    @Before
    public void launch() {
        controller = AppHost.launch(null);
        activity = controller.get();
    }

    @After
    public void releasePort() {
        // The client is closed and the activity destroyed before waiting, since the running server
        // holds the port.
        client.closeAll();
        controller.pause().stop().destroy();
        AppHost.until(() -> AppHost.portFree(47365), "free port 47365");
    }

    private String start(int requestId, String token) {
        // The device name carries padding and a newline, which the server folds into "Bühne
        // links".
        AppHost.post(activity, "{\"type\":\"remoteServerStart\",\"requestId\":" + requestId + ",\"projectId\":\"demo\",\"groupId\":\""
            + GROUP + "\",\"groupToken\":\"" + token + "\",\"deviceId\":\"" + DEVICE + "\",\"deviceName\":\"  Bühne \\n links \"}");
        // Waits for this request's reply and returns it.
        return AppHost.answer(requestId);
    }

    private JSONObject clientEvent(String socketId, String event) {
        JSONObject[] found = new JSONObject[1];
        AppHost.until(() -> {
            for (JSONObject value : clientEvents) {
                // The last matching event wins, so a repeated event yields the newest.
                if (value.optString("socketId").equals(socketId) && value.optString("event").equals(event)) found[0] = value;
            }
            return found[0] != null;
        }, event + " of client " + socketId);
        return found[0];
    }

    private void connect(String socketId, String address) throws Exception {
        // A single target address and no second value.
        client.open(socketId, new SetphoneRemoteDiscovery.ConnectionTargets(List.of(InetAddress.getByName(address)), null));
        clientEvent(socketId, "open");
    }

    private static String probe(String project, String nonce) {
        // A version-1 discover frame; validatedHost checks the same project and nonce in the
        // reply.
        return "{\"v\":1,\"type\":\"discover\",\"project_id\":\"" + project + "\",\"nonce\":\"" + nonce + "\"}";
    }

    @Test
    public void startRefusesBadCredentialsAndAnswersProbesOfItsProjectOnly() throws Exception {
        // A short token is refused; the valid start then reports the fixed port.
        assertTrue(start(1, "short").contains("\"ok\":false"));
        assertEquals("{\"ok\":true,\"port\":47365}", start(2, TOKEN));

        connect("same", "127.0.0.1");
        client.send("same", probe("demo", "same"));
        // validatedHost checks the reply against the project, the nonce and the address the socket
        // reached; a null result would fail below.
        JSONObject host = SetphoneRemoteDirectDiscovery.validatedHost(
            clientEvent("same", "message").getString("message"), "demo", "same", "127.0.0.1");
        assertNotNull(host);
        assertEquals(DEVICE, host.getString("deviceId"));
        assertEquals("Bühne links", host.getString("name"));

        connect("other", "127.0.0.1");
        // A probe for another project gets no reply: the server closes the socket, and the loop
        // proves no message arrived on it.
        client.send("other", probe("elsewhere", "other"));
        clientEvent("other", "close");
        for (JSONObject value : clientEvents) assertTrue(!value.optString("socketId").equals("other") || !value.optString("event").equals("message"));

        AppHost.post(activity, "{\"type\":\"remoteServerGetConnectionInfo\",\"requestId\":3}");
        String info = AppHost.answer(3);
        // The info string is the failure message; it must show the server running and list the
        // address that resolution reports later.
        assertTrue(info, info.contains("\"running\":true") && info.contains("10.77.0.1"));
    }

    @Test
    public void framesCrossBothWaysAndStopEndsTheClient() throws Exception {
        start(1, TOKEN);
        connect("remote", "127.0.0.1");
        // Waits until the page is told of the new client before sending.
        AppHost.await("\"type\":\"client\"");
        client.send("remote", "hello from the remote");
        AppHost.await("\"message\":\"hello from the remote\"");

        // A page send reaches the connected remote.
        AppHost.post(activity, "{\"type\":\"remoteServerSend\",\"requestId\":2,\"message\":\"hello from the page\"}");
        assertEquals("{\"ok\":true}", AppHost.answer(2));
        assertEquals("hello from the page", clientEvent("remote", "message").getString("message"));

        AppHost.post(activity, "{\"type\":\"remoteServerStop\",\"requestId\":3}");
        assertEquals("{\"ok\":true}", AppHost.answer(3));
        clientEvent("remote", "close");
        // Once the server has stopped, a send fails.
        AppHost.post(activity, "{\"type\":\"remoteServerSend\",\"requestId\":4,\"message\":\"late\"}");
        assertTrue(AppHost.answer(4).contains("\"ok\":false"));
    }

    @Test
    public void publishedRecordDiscoveredHostAndSocketToIt() throws Exception {
        start(1, TOKEN);
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo published = new NsdServiceInfo();
        // Same name and type as the record the server registers, so the shadow finds its listener.
        published.setServiceName("FilmApp-device-01234-group-01");
        published.setServiceType(SetphoneRemoteDiscovery.SERVICE_TYPE);
        AppHost.until(() -> nsd.getRegistrationListener(published) != null, "published record");
        NsdServiceInfo record = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(published));
        // The record advertises the port plus project, device and control attributes.
        assertEquals(47365, record.getPort());
        assertEquals("demo", new String(record.getAttributes().get("project")));
        assertEquals(DEVICE, new String(record.getAttributes().get("device")));
        assertEquals("1", new String(record.getAttributes().get("control")));

        // A host that discovery never reported is refused.
        AppHost.post(activity, "{\"type\":\"remoteSocketOpen\",\"requestId\":2,\"socketId\":\"s1\",\"address\":\"10.77.0.1\",\"projectId\":\"demo\",\"deviceId\":\"" + DEVICE + "\"}");
        assertTrue(AppHost.answer(2).contains("\"ok\":false"));

        AppHost.post(activity, "{\"type\":\"remoteServerDiscover\",\"requestId\":3,\"projectId\":\"demo\",\"timeoutMs\":800}");
        // Waits until browsing starts, then feeds the listener one found service by hand.
        AppHost.until(() -> !nsd.getDiscoveryListeners(SetphoneRemoteDiscovery.SERVICE_TYPE).isEmpty(), "NSD browsing");
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("FilmApp-device-01234-group-01");
        found.setServiceType(SetphoneRemoteDiscovery.SERVICE_TYPE);
        nsd.getDiscoveryListeners(SetphoneRemoteDiscovery.SERVICE_TYPE).get(0).onServiceFound(found);
        // Resolution is answered by hand too, with the published attributes, the fixed port and a
        // chosen address.
        AppHost.until(() -> nsd.getResolveListeners(found) != null, "NSD resolve");
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getByName("10.77.0.1"));
        resolved.setPort(47365);
        for (String key : List.of("project", "group", "device", "name", "control")) {
            resolved.setAttribute(key, new String(record.getAttributes().get(key)));
        }
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // The discovery reply lists the host with its device id and the address resolution gave.
        String answer = AppHost.answer(3);
        assertTrue(answer, answer.contains("\"ok\":true") && answer.contains("\"deviceId\":\"" + DEVICE + "\"")
            && answer.contains("\"address\":\"10.77.0.1\""));

        // The discovered host is this device's own server, reached at the address NSD reported.
        AppHost.post(activity, "{\"type\":\"remoteSocketOpen\",\"requestId\":4,\"socketId\":\"s1\",\"address\":\"10.77.0.1\",\"projectId\":\"demo\",\"deviceId\":\"" + DEVICE + "\"}");
        assertEquals("{\"ok\":true}", AppHost.answer(4));
        // The socket opens, the page's message comes back as a message event, and a close request
        // ends it with a close event.
        AppHost.await("\"socketId\":\"s1\",\"event\":\"open\"");
        AppHost.post(activity, "{\"type\":\"remoteSocketSend\",\"requestId\":5,\"socketId\":\"s1\",\"message\":\"over the socket\"}");
        AppHost.await("\"event\":\"message\",\"message\":\"over the socket\"");
        AppHost.post(activity, "{\"type\":\"remoteSocketClose\",\"requestId\":6,\"socketId\":\"s1\"}");
        AppHost.await("\"event\":\"close\"");
    }
}
