/*
 * Drives four display-server jobs (material sync, material file, project QR and scene update)
 * through the activity against an HttpServer on loopback. start() binds the server to a free port
 * and makes each exchange append "METHOD URI BODY" to requests and answer from answers by path. It
 * then launches the activity and saves a display URL for project demo on that port. Each test
 * fills answers, sends one job message and checks both the parsed reply and the exact requests
 * recorded, so requests also shows which jobs reached the network.
 */
package de.eltarel.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10-13 against a display server on loopback that answers what each test sets. */
@RunWith(RobolectricTestRunner.class)
public class DisplayServerJobsTest {
    /**
     * Capability parameters the sync request is expected to append after the caller's query, in
     * this order; the scene update test pins only the start of its own query.
     */
    private static final String CAPABILITIES = "capability=mobile_browser_v1&capability=maps_v1&capability=camera_v1"
        + "&capability=phone_bottom_bar_tap_v1&capability=prototype_orientation_v1&capability=prototype_status_bar_v1"
        + "&capability=scene_publication_v1&capability=call_dialer_v2";
    /**
     * Written on the server's handler thread and read on the test thread, hence a copy-on-write
     * list; an empty list means no job touched the network.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps a path to {status, content type, body}; a path not put here gets the handler's 404
     * default.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the real
        // port is read back when the display URL is saved.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before recording so POST payloads show in the log; a GET has an
            // empty body, which leaves the trailing space seen in the expected lines.
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // The lookup uses only the path, so the query string never affects which answer is
            // sent.
            String[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"404", "application/json", "{\"ok\":false}"});
            byte[] bytes = answer[2].getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer[1]);
            // The length is counted in bytes, not characters, so a non-ASCII body still gets the
            // right Content-Length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The jobs check project ids against this saved URL, so project demo passes while other is
        // refused, as the invalid-request test shows.
        activity = AppHost.launch(null).get();
        AppHost.post(activity, "{\"type\":\"saveDisplayUrl\",\"url\":\"http://localhost:" + server.getAddress().getPort() + "/display/demo\"}");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, so the next test can start its own without
        // waiting.
        server.stop(0);
    }

    private JSONObject request(String message) throws Exception {
        // Waits for the job's reply string and parses it as JSON.
        return new JSONObject(AppHost.request(activity, message));
    }

    @Test
    public void materialSyncAsksTheDisplayOriginWithTheCapabilities() throws Exception {
        String envelope = "{\"ok\":true,\"material\":{\"scenes\":[\"s1\"]}}";
        answers.put("/api/display/projects/demo/material-sync", new String[] {"200", "application/json", envelope});
        JSONObject result = request("{\"type\":\"fetchMaterialSync\",\"requestId\":1,\"projectId\":\"demo\",\"query\":\"since=5\"}");
        // Exactly one request: the caller's query since=5 comes first, then &, then the capability
        // list; the trailing space stands for the empty GET body.
        assertEquals(List.of("GET /api/display/projects/demo/material-sync?since=5&" + CAPABILITIES + " "), requests);
        assertTrue(result.getBoolean("ok"));
        assertEquals(200, result.getInt("status"));
        // The envelope is ASCII, so its character length equals its byte count, and both counters
        // report the whole body.
        assertEquals(envelope.length(), result.getInt("receivedBytes"));
        assertEquals(envelope.length(), result.getInt("totalBytes"));
        assertEquals("s1", result.getJSONObject("envelope").getJSONObject("material").getJSONArray("scenes").getString(0));
    }

    @Test
    public void materialFileComesAsDataUrl() throws Exception {
        answers.put("/api/proto/demo/media/caption.txt", new String[] {"200", "text/plain; charset=utf-8", "hi"});
        JSONObject result = request("{\"type\":\"fetchMaterialFile\",\"requestId\":1,\"path\":\"/api/proto/demo/media/caption.txt\"}");
        // The content type is copied unchanged, parameters included, ahead of ;base64, in the data
        // URL.
        assertEquals("data:text/plain; charset=utf-8;base64,aGk=", result.getString("dataUrl"));
        assertEquals(200, result.getInt("status"));
    }

    @Test
    public void projectAccessQrIsTheServersJson() throws Exception {
        answers.put("/api/display/access/qr", new String[] {"200", "application/json", "{\"ok\":true,\"url\":\"http://x/display/demo\"}"});
        JSONObject result = request("{\"type\":\"fetchProjectAccessQr\",\"requestId\":1,\"projectId\":\"demo\"}");
        // The project id travels as a query parameter, and no capability list is added to this
        // request.
        assertEquals(List.of("GET /api/display/access/qr?projectId=demo "), requests);
        assertTrue(result.getBoolean("ok"));
        assertEquals("http://x/display/demo", result.getJSONObject("data").getString("url"));
    }

    @Test
    public void sceneUpdateIsPostedToItsCollection() throws Exception {
        answers.put("/api/display/projects/demo/desktop-scenes/s1", new String[] {"200", "application/json", "{\"ok\":true}"});
        JSONObject result = request("{\"type\":\"updateDisplayScene\",\"requestId\":1,\"projectId\":\"demo\",\"sceneId\":\"s1\",\"target\":\"desktop_scene\",\"payload\":{\"name\":\"Ende\"}}");
        // The reply carries only ok and status; the server's body is not copied into it.
        assertEquals("{\"ok\":true,\"status\":200}", result.toString());
        assertEquals(1, requests.size());
        // Target desktop_scene is posted to the desktop-scenes collection, with a capability query
        // that starts with phone_bottom_bar_tap_v1; the recorded line serves as the failure
        // message.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /api/display/projects/demo/desktop-scenes/s1?capability=phone_bottom_bar_tap_v1&"));
        // The payload object is sent as the POST body, serialised without extra spaces.
        assertTrue(requests.get(0).endsWith(" {\"name\":\"Ende\"}"));
    }

    @Test
    public void invalidRequestsAreRefusedWithoutANetworkCall() throws Exception {
        // Refused in turn: project other instead of the saved demo, a query containing a slash, a
        // file path outside the media folder, a QR for another project, and target page.
        assertEquals("Material sync request is invalid.", request("{\"type\":\"fetchMaterialSync\",\"requestId\":1,\"projectId\":\"other\"}").getString("reason"));
        assertEquals("Material sync request is invalid.", request("{\"type\":\"fetchMaterialSync\",\"requestId\":2,\"projectId\":\"demo\",\"query\":\"a=/b\"}").getString("reason"));
        assertEquals("Material file request is invalid.", request("{\"type\":\"fetchMaterialFile\",\"requestId\":3,\"path\":\"/api/proto/demo/caption.txt\"}").getString("reason"));
        assertEquals("Project QR request is invalid.", request("{\"type\":\"fetchProjectAccessQr\",\"requestId\":4,\"projectId\":\"other\"}").getString("reason"));
        assertEquals("Display edit request is invalid.", request("{\"type\":\"updateDisplayScene\",\"requestId\":5,\"projectId\":\"demo\",\"sceneId\":\"s1\",\"target\":\"page\",\"payload\":{}}").getString("reason"));
        // None of the five refusals reached the server.
        assertEquals(List.of(), requests);
    }

    @Test
    public void serverFailuresAreAnswered() throws Exception {
        // No answer is registered, so the handler's 404 default applies.
        JSONObject sync = request("{\"type\":\"fetchMaterialSync\",\"requestId\":1,\"projectId\":\"demo\"}");
        // Only ok, status and reason are compared, so any other fields in the sync reply do not
        // affect the test.
        assertEquals("{\"ok\":false,\"status\":404,\"reason\":\"Material sync request failed.\"}",
            new JSONObject().put("ok", sync.getBoolean("ok")).put("status", sync.getInt("status")).put("reason", sync.getString("reason")).toString());
        assertEquals("{\"ok\":false,\"status\":404,\"reason\":\"Material file request failed.\"}",
            request("{\"type\":\"fetchMaterialFile\",\"requestId\":2,\"path\":\"/api/proto/demo/media/gone.txt\"}").toString());

        // A 200 with an HTML body is still refused, and that reply carries no status.
        answers.put("/api/display/access/qr", new String[] {"200", "text/html", "<p>QR</p>"});
        assertEquals("{\"ok\":false,\"reason\":\"Project QR response is invalid.\"}",
            request("{\"type\":\"fetchProjectAccessQr\",\"requestId\":3,\"projectId\":\"demo\"}").toString());

        // Target scene goes to the scenes collection, and the message in a 409 body becomes the
        // reason.
        answers.put("/api/display/projects/demo/scenes/s1", new String[] {"409", "application/json", "{\"ok\":false,\"message\":\"Scene is locked.\"}"});
        assertEquals("{\"ok\":false,\"status\":409,\"reason\":\"Scene is locked.\"}",
            request("{\"type\":\"updateDisplayScene\",\"requestId\":4,\"projectId\":\"demo\",\"sceneId\":\"s1\",\"target\":\"scene\",\"payload\":{}}").toString());
    }
}
