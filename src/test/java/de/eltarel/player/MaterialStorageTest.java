/*
 * Checks per-project storage under SetphoneMaterialCache in the app's files folder: the legacy
 * <project>.json cache, the document kept in a project folder, and media files in that folder's
 * media subfolder, all driven through job messages to the activity. cache() maps a relative path
 * into that root so tests can inspect files directly. pushed() rebuilds what a chunked load sent
 * to the page from the eval lines RecordingWebView recorded. Chunked loads are started with
 * AppHost.post and awaited on their resolve script, because their data reaches the page in push
 * calls rather than in the reply string.
 */
package de.eltarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7-9: the material cache, the material document and media files. */
@RunWith(RobolectricTestRunner.class)
public class MaterialStorageTest {
    /**
     * Well-formed media references are the scheme followed by 64 characters; A sorts before B,
     * which the listing test relies on.
     */
    private static final String A = "setphone-media://" + "a".repeat(64);
    private static final String B = "setphone-media://" + "b".repeat(64);

    private static File cache(String path) {
        // An empty path gives the root itself, used to count the files in it.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "SetphoneMaterialCache/" + path);
    }

    /** The text a load pushed into the page for a request, chunk by chunk. */
    private static String pushed(String store, int requestId, int[] chunks) throws Exception {
        // Each chunk is logged as an eval of push( on a per-request array, and the store name
        // picks the array, MaterialChunks or MediaChunks.
        String prefix = "eval window.__setphoneNative" + store + "[" + requestId + "].push(";
        StringBuilder text = new StringBuilder();
        for (String entry : RecordingWebView.log) {
            if (!entry.startsWith(prefix)) continue;
            // Cuts the prefix and the closing ); (two characters), then wraps the argument in
            // brackets so JSONArray parses the single JSON string literal and unescapes it.
            text.append(new JSONArray("[" + entry.substring(prefix.length(), entry.length() - 2) + "]").getString(0));
            // chunks is a one-element array used as an out parameter for the count.
            chunks[0]++;
        }
        return text.toString();
    }

    @Test
    public void cacheIsSavedLoadedInChunksAndCleared() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Before any save, the load succeeds with a null payload.
        assertEquals("{\"ok\":true,\"payload\":null}", AppHost.request(activity, "{\"type\":\"loadMaterialCache\",\"requestId\":1,\"projectId\":\"p1\"}"));
        // Each repeat holds a quote and a newline, so JSON escaping must survive both saving and
        // chunking.
        String big = "x\"\n".repeat(60_000);
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"saveMaterialCache\",\"requestId\":2,\"projectId\":\"p1\",\"payload\":{\"big\":"
            + JSONObject.quote(big) + ",\"cachedAt\":7}}"));
        // The stored file adds projectId to the payload and keeps its own fields such as cachedAt.
        JSONObject saved = new JSONObject(Files.readString(cache("p1.json").toPath()));
        assertEquals(big, saved.getString("big"));
        assertEquals("p1", saved.getString("projectId"));
        assertEquals(7, saved.getInt("cachedAt"));
        // Exactly one file exists in the whole cache root: p1.json.
        assertEquals(1, cache("").list().length);

        // Posted, not requested: the payload is pushed in chunks, and the reply is the resolve
        // script that joins them, which await waits for.
        AppHost.post(activity, "{\"type\":\"loadMaterialCache\",\"requestId\":3,\"projectId\":\"p1\"}");
        AppHost.await("window.__setphoneNativeResolveRequest(3,{ok:true,payload:JSON.parse(chunks.join(''))})");
        int[] chunks = {0};
        String file = Files.readString(cache("p1.json").toPath());
        // The chunks joined give back the file text character for character.
        assertEquals(file, pushed("MaterialChunks", 3, chunks));
        // 128 Ki characters a chunk.
        assertEquals(3, chunks[0]);
        // Ceiling division by 128 Ki: with the quote and newline escaped to two characters each, a
        // repeat takes five characters, so the file holds about 300,000 and 300,000 / 131,072
        // rounds up to 3.
        assertEquals(3, (file.length() + 131071) / 131072);

        // Fills all three kinds of storage for p2 so the clear below has each one to remove.
        AppHost.request(activity, "{\"type\":\"saveMaterialDocument\",\"requestId\":4,\"projectId\":\"p2\",\"document\":{}}");
        AppHost.request(activity, "{\"type\":\"saveMediaFile\",\"requestId\":5,\"projectId\":\"p2\",\"reference\":\"" + A + "\",\"dataUrl\":\"data:,a\"}");
        AppHost.request(activity, "{\"type\":\"saveMaterialCache\",\"requestId\":6,\"projectId\":\"p2\",\"payload\":{}}");
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"clearMaterialCache\",\"requestId\":7,\"projectId\":\"p2\"}"));
        // Clearing p2 removes both its folder and p2.json, while p1's file stays.
        assertFalse(cache("p2").exists() || cache("p2.json").exists());
        assertTrue(cache("p1.json").exists());
    }

    @Test
    public void cacheRulesForProjectIds() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // Saving stamps the project id into the file.
        assertEquals("{\"ok\":true}", AppHost.request(activity, "{\"type\":\"saveMaterialCache\",\"requestId\":1,\"projectId\":\"a\",\"payload\":{}}"));
        assertEquals("a", new JSONObject(Files.readString(cache("a.json").toPath())).getString("projectId"));
        // A path-like id fails on save with the payload reason, while an empty id on load gets the
        // project-id reason.
        assertEquals("{\"ok\":false,\"reason\":\"Material cache payload is invalid.\"}",
            AppHost.request(activity, "{\"type\":\"saveMaterialCache\",\"requestId\":2,\"projectId\":\"../a\",\"payload\":{}}"));
        assertEquals("{\"ok\":false,\"reason\":\"Project id is invalid.\"}",
            AppHost.request(activity, "{\"type\":\"loadMaterialCache\",\"requestId\":3,\"projectId\":\"\"}"));
    }

    @Test
    public void documentReplacesTheLegacyCache() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // With no document yet the reply holds null, followed by further fields.
        assertTrue(AppHost.request(activity, "{\"type\":\"loadMaterialDocument\",\"requestId\":1,\"projectId\":\"p1\"}").startsWith("{\"ok\":true,\"document\":null,"));
        AppHost.request(activity, "{\"type\":\"saveMaterialCache\",\"requestId\":2,\"projectId\":\"p1\",\"payload\":{}}");
        // Saving the document deletes the legacy p1.json and writes a single file into the p1
        // folder.
        assertTrue(AppHost.request(activity, "{\"type\":\"saveMaterialDocument\",\"requestId\":3,\"projectId\":\"p1\",\"document\":{\"scenes\":[1,2]}}").startsWith("{\"ok\":true,"));
        assertFalse(cache("p1.json").exists());
        assertEquals(1, cache("p1").list().length);
        JSONObject loaded = new JSONObject(AppHost.request(activity, "{\"type\":\"loadMaterialDocument\",\"requestId\":4,\"projectId\":\"p1\"}"));
        // The loaded document has projectId appended after the saved fields, and itemCount is 1
        // for the one document.
        assertEquals("{\"scenes\":[1,2],\"projectId\":\"p1\"}", loaded.getJSONObject("document").toString());
        assertEquals(1, loaded.getInt("itemCount"));
    }

    @Test
    public void mediaFilesByReference() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.request(activity, "{\"type\":\"saveMediaFile\",\"requestId\":1,\"projectId\":\"p1\",\"reference\":\"" + B + "\",\"dataUrl\":\"data:text/plain;base64,Yg==\"}");
        AppHost.request(activity, "{\"type\":\"saveMediaFile\",\"requestId\":2,\"projectId\":\"p1\",\"reference\":\"" + A + "\",\"dataUrl\":\"data:,a\"}");
        // A malformed reference is not saved and not answered.
        AppHost.post(activity, "{\"type\":\"saveMediaFile\",\"requestId\":3,\"projectId\":\"p1\",\"reference\":\"setphone-media://../x\",\"dataUrl\":\"data:,x\"}");
        // Only the two valid references produced files.
        assertEquals(2, cache("p1/media").list().length);

        JSONObject listed = new JSONObject(AppHost.request(activity, "{\"type\":\"listMediaReferences\",\"requestId\":4,\"projectId\":\"p1\"}"));
        // Listed as A then B although B was saved first.
        assertEquals(new JSONArray().put(A).put(B).toString(), listed.getJSONArray("references").toString());

        // Three references: B, one too short, and a well-formed one never saved; only B comes
        // back, and itemCount counts the files found.
        JSONObject loaded = new JSONObject(AppHost.request(activity, "{\"type\":\"loadMediaFiles\",\"requestId\":5,\"projectId\":\"p1\",\"references\":[\""
            + B + "\",\"setphone-media://B\",\"setphone-media://" + "c".repeat(64) + "\"]}"));
        assertEquals(1, loaded.getJSONObject("media").length());
        assertEquals("data:text/plain;base64,Yg==", loaded.getJSONObject("media").getString(B));
        assertEquals(1, loaded.getInt("itemCount"));

        // A single media file is also pushed in chunks and resolved by a script, so it is posted
        // and awaited.
        AppHost.post(activity, "{\"type\":\"loadMediaFile\",\"requestId\":6,\"projectId\":\"p1\",\"reference\":\"" + A + "\"}");
        AppHost.await("window.__setphoneNativeResolveRequest(6,{ok:true,media:media");
        assertEquals("data:,a", pushed("MediaChunks", 6, new int[1]));

        JSONObject deleted = new JSONObject(AppHost.request(activity, "{\"type\":\"deleteMediaFiles\",\"requestId\":7,\"projectId\":\"p1\",\"references\":[\""
            + A + "\",\"bad\",\"setphone-media://" + "c".repeat(64) + "\"]}"));
        // itemCount is 3, one for each reference sent, although only A had a file; B remains.
        assertEquals(3, deleted.getInt("itemCount"));
        assertEquals(1, cache("p1/media").list().length);
    }
}
