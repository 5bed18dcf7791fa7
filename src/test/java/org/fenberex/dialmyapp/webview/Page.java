package org.fenberex.dialmyapp.webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;

/**
 * Test helper: talks to a screen's Cordova bridge as a page's cordova.js does (prompt bridge,
 * polling mode), from the page's origin on the API host.
 */
public class Page {
    /** One answer to a call: success or error, its payload as cordova.js gets it, and whether the callback stays. */
    public static class Reply {
        public final boolean ok;
        public final boolean keep;
        public final String payload;

        Reply(boolean ok, boolean keep, String payload) {
            this.ok = ok;
            this.keep = keep;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + payload;
        }
    }

    public final CordovaBridge bridge;
    public final String origin;
    public final int secret;
    public final Map<String, List<Reply>> replies = new HashMap<>();
    public int next;

    public Page(WebViewActivity screen, String origin) throws Exception {
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(screen.webView.getEngine());
        this.origin = origin;
        String answer = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
        if (answer == null || answer.isEmpty())
            throw new IllegalStateException("bridge refused to " + origin);
        secret = Integer.parseInt(answer);
    }

    /** cordova.exec(service, action, args); returns the callback id. */
    public String exec(String service, String action, Object... args) throws Exception {
        String callbackId = service + (next++);
        String header = "gap:" + new JSONArray(Arrays.asList(secret, service, action, callbackId));
        read(bridge.promptOnJsPrompt(origin, new JSONArray(args).toString(), header));
        return callbackId;
    }

    /** exec, then waits for its first answer. */
    public Reply call(String service, String action, Object... args) throws Exception {
        return await(exec(service, action, args), 1);
    }

    /** Waits (idling the main looper and polling the bridge) until the callback has count answers. */
    public Reply await(String callbackId, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (answers(callbackId).size() < count) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("no answer to " + callbackId);
            shadowOf(Looper.getMainLooper()).idle();
            read(bridge.promptOnJsPrompt(origin, "0", "gap_poll:" + secret));
            Thread.sleep(10);
        }
        return answers(callbackId).get(count - 1);
    }

    public List<Reply> answers(String callbackId) {
        List<Reply> list = replies.get(callbackId);
        return list == null ? new ArrayList<Reply>() : list;
    }

    /** Splits "len message" frames; a message is "S|F" keep status " " callbackId " " payload. */
    public void read(String encoded) {
        int i = 0;
        while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int length = Integer.parseInt(encoded.substring(i, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F')
                continue;
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            String callbackId = message.substring(first + 1, second);
            Reply reply = new Reply(message.charAt(0) == 'S', message.charAt(1) == '1', decode(message.substring(second + 1)));
            if (!replies.containsKey(callbackId))
                replies.put(callbackId, new ArrayList<Reply>());
            replies.get(callbackId).add(reply);
        }
    }

    /** 's' text, 'n' number, 'T'/'F' boolean, 'N' null, else JSON text. */
    public static String decode(String payload) {
        if (payload.isEmpty())
            return "";
        switch (payload.charAt(0)) {
            case 's':
            case 'n':
                return payload.substring(1);
            case 'T':
                return "true";
            case 'F':
                return "false";
            case 'N':
                return null;
            default:
                return payload;
        }
    }
}
