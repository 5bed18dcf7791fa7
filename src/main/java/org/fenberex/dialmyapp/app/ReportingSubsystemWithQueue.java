package org.fenberex.dialmyapp.app;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.QueuePrefs;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;

public class ReportingSubsystemWithQueue extends ReportingSubsystem {
    public final QueuePrefs queue;

    public ReportingSubsystemWithQueue(Context context, String name, String url) {
        super(context, name, url);
        queue = new QueuePrefs(application, name);
    }

    /**
     * Queues the event before triggering a send.
     */
    public void enqueue(String event) {
        queue.put(event);
        tryReport();
    }

    /**
     * The queue head is removed only after a non-null result, so a failed entry stays queued for
     * the next attempt.
     */
    @Override
    public boolean doSend(Object data) throws Exception {
        String targetURL = url;
        final String actualData = data.toString();
        i("actualData=" + actualData);
        // Entries starting with the prolog carry their own target URL on the first line
        final String prolog = "@239@";
        String value = actualData;
        if (actualData.startsWith(prolog)) {
            // The prolog line must end with '\n'. For example, "@239@/a\n{}" posts "{}" to "/a".
            int lineEnd = actualData.indexOf('\n');
            targetURL = actualData.substring(prolog.length(), lineEnd);
            value = actualData.substring(lineEnd + 1);
        }
        HttpRequest task = new HttpRequest(HttpMethod.POST, targetURL);
        task.setBody(value);
        task.setAllowCache(Boolean.TRUE);
        if (netConnection.executeTask(task).getBody() != null) {
            queue.remove();
            return true;
        }
        return false;
    }

    @Override
    public Object wantToSend() {
        return queue.get();
    }
}
