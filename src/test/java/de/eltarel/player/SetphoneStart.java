package de.eltarel.player;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): MainActivity under Robolectric, started as a device starts it.
 * -Dlink=URL opens an incoming link, -Dmessages=FILE posts each line to setphoneNativeAndroid as
 * a page does, -Dwait=MS keeps running after the last one, -Dwith=COMMAND runs a command (such as
 * the display server stand-in) beside the app in its network namespace and waits for its first
 * line. Prints each load and each script the app evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SetphoneStart {
    /**
     * Index of the next log entry to print; it carries across run calls, so each entry is printed
     * once.
     */
    private int printed;

    @Test
    public void start() throws Exception {
        String with = System.getProperty("with", "");
        // The command is split on whitespace with no quoting. Stderr is merged, so the first line
        // read may be an error. A blank property starts no process.
        Process beside = with.isBlank() ? null : new ProcessBuilder(with.trim().split("\\s+")).redirectErrorStream(true).start();
        try {
            // readLine blocks until the command prints its first line, so the app starts only once
            // that line has come. It is null if the command ends silently.
            if (beside != null) System.out.println("with " + new BufferedReader(new InputStreamReader(beside.getInputStream())).readLine());
            run();
        } finally {
            // Forcibly ends the command even when the run throws, so it never outlives the test.
            if (beside != null) beside.destroyForcibly();
        }
    }

    private void run() throws Exception {
        // The page shows something, as the start page does on a device.
        RecordingWebView.answer = script -> script.contains("getBoundingClientRect") ? "true" : "null";
        String link = System.getProperty("link", "");
        // An empty link launches with no intent, as from the launcher.
        MainActivity activity = AppHost.launch(link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        run(500, null);
        String messages = System.getProperty("messages", "");
        List<String> lines = messages.isEmpty() ? List.of() : Files.readAllLines(Path.of(messages));
        for (String line : lines) {
            if (line.isBlank()) continue;
            AppHost.post(activity, line);
            // A missing requestId counts as 0 and gets no wait for an answer.
            int requestId = new JSONObject(line).optInt("requestId", 0);
            // Background work and network answers arrive on the main looper; a message with a
            // request id is given up to 10 s for its answer.
            run(requestId == 0 ? 200 : 10_000, requestId == 0 ? null : "__setphoneNativeResolveRequest(" + requestId + ",");
        }
        run(Long.parseLong(System.getProperty("wait", "1000")), null);
    }

    /**
     * Idles the main looper until the deadline, or until a printed entry contains until. The match
     * is on the whole entry, not the 240-character cut, and the current batch is always printed in
     * full first.
     */
    private void run(long milliseconds, String until) {
        long deadline = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < deadline) {
            AppHost.idle();
            boolean done = false;
            for (; printed < RecordingWebView.log.size(); printed++) {
                String entry = RecordingWebView.log.get(printed);
                entry = entry.replace('\n', ' ');
                System.out.println(entry.length() > 240 ? entry.substring(0, 240) + "…" : entry);
                done |= until != null && entry.contains(until);
            }
            if (done) return;
        }
    }
}
