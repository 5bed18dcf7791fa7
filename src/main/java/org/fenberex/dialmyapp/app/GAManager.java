/*
 * Builds analytics hits as URL-encoded query strings, queues them through the inherited queue, and
 * posts them to a collect or batch endpoint on the host from RestClientConfiguration. Event and
 * page-view methods stamp each hit with a logTIME parameter. doSend later turns that stamp into a
 * qt age, sends up to 20 queued hits, and removes them from the queue only after a response with a
 * body. Each send outcome is posted on EventBus as a GAManagerSendEvent, and the static report
 * helpers find the instance through InjectingRef and silence any error.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.EmptyBodyParser;

public class GAManager extends ReportingSubsystemWithQueue {
    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    public static final Long TWELVE_HOURS_MILLIS = 12 * 60 * 60 * 1000L;
    /**
     * Used as tid whenever an event is tracked with tid "-1" and for every page view;
     * setTrackingId restores this same value when given an empty id.
     */
    public String trackingId = "UA-00000000-0";

    public GAManager(Context application)
    {
        // The single-hit URL is plain http only when forceHttps is off and either httpsOnAndroidP
        // is off or the device is below Android P. For example, with forceHttps false and
        // httpsOnAndroidP true, a P device gets https.
        super(application, "GAManager", (!FeatureFlags.forceHttps && (!FeatureFlags.httpsOnAndroidP || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) ?
            "http://" + RestClientConfiguration.getGAServerHost(application) + "/collect" :
            "https://" + RestClientConfiguration.getGAServerHost(application) + "/collect"

        );
    }

    /**
     * Keys are rebuilt through a HashMap, so the output order can differ from the input and a
     * repeated key keeps its last value. A pair with no value after '=' is dropped, and only the
     * text between the first and second '=' is kept as the value.
     */
    public static String rewriteLogTime(String s) {
        Map<String, String> map = new HashMap<>();

        final String[] params = s.split("&");

        boolean first = false;

        for (String param : params) {
            final String[] v = param.split("=");
            if (v.length > 1) {
                String key = v[0];
                final String val = v[1];
                if ("logTIME".equals(key)) {
                    // Age is measured from now. For example, logTIME=1000 read at 61000 gives
                    // qt=60000. Ages of four hours or more drop the parameter entirely instead of
                    // sending qt.
                    final long age = System.currentTimeMillis() - Long.parseLong(val);
                    if (age < 4 * 60 * 60 * 1000) {
                        map.put("qt", "" + age);
                    }
                } else {
                    map.put(key, val);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            // The flag starts false, so '&' goes between pairs but never before the first one.
            if (first)
            {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));

            first = true;
        }

        return sb.toString();
    }

    @Override
    public Object wantToSend() {
        return "GAManager";
    }

    public void trackEvent(String category, String action, String label, String value, String payload)
    {
        // Passing "-1" makes trackEventWithTid substitute the current trackingId field.
        trackEventWithTid(category, action, label, value, payload, "-1");
    }

    public void trackPageView(String path) {
        // logTIME is placed first so doSend can turn it into qt. Only the path is encoded here;
        // the prefix uses the device id as given.
        final String prefix = "logTIME=" + System.currentTimeMillis() + "&v=1&tid=" + trackingId + "&t=pageview&cid=" + application.getDmaDeviceId() + "&dr=http%3A%2F%2F" + application.getDmaDeviceId() + "&dp=";
        enqueue(prefix + URLEncoder.encode(path));
    }

    /**
     * Synchronized, so concurrent sends on this instance read and remove queue items one at a
     * time.
     */
    synchronized @Override
    public boolean doSend(Object id) throws Exception {
        final List<String> items = queue.getAll();

        List<String> toSend = new ArrayList<>();

        int i = 0;
        // Takes at most the first 20 items that getAll returns.
        for (String s : items) {
            i++;
            if (i > 20) {
                break;
            }
            toSend.add(s);
        }

        if (toSend.isEmpty()) {
            BaseApplication.i("nothing to send");
            return false;
        }

        String gaUrl = url;

        final int size = toSend.size();
        // Two or more hits go to the batch endpoint over https, whatever scheme the constructor
        // chose; a single hit uses url.
        if (size > 1) {
            gaUrl = "https://" + RestClientConfiguration.getGAServerHost(application) + "/batch";
        }

        String entity = "";
        i = 0;
        for (String item : toSend) {
            final String logString = item.toString();

            String gaString;
            if (logString.contains("logTIME=")) {
                gaString = rewriteLogTime(logString);
            } else {
                gaString = logString;
            }

            entity += gaString;
            i++;
            // Hits are separated by newlines with no trailing newline. For example, three items
            // give "a\nb\nc".
            if (i < size) {
                entity += "\n";
            }
        }

        // A leading "@239@" on the first item redirects the whole batch: the text after the marker
        // up to the first newline becomes the target URL, and only the rest is posted. A lone
        // marker item without a newline is all URL, with nothing after it.
        if (entity.startsWith("@239@")) {
            if (entity.indexOf('\n') < 0)
                entity += "\n";
            final int lineEnd = entity.indexOf('\n');
            gaUrl = entity.substring(5, lineEnd);
            entity = entity.substring(lineEnd + 1);
        }

        BaseApplication.i("ga send=" + entity);

        HttpRequest req = new HttpRequest(HttpMethod.POST, gaUrl);

        req.setBody(entity);
        req.setAllowCache(true);
        req.setParser(new EmptyBodyParser());

        final HttpResult result = netConnection.executeTask(req);
        // On failure the queue is left untouched, so the same items are retried on a later send,
        // and a wake-up job is scheduled immediately.
        if (result == null || result.getBody() == null) {
            BaseApplication.i("sent failed " + gaUrl + " " + entity);
            WakeUpServiceJob.scheduleImmediateJob("GAManager", application);
            if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class))
                EventBus.getDefault().post(new GAManagerSendEvent(entity, gaUrl, "", false));
            return false;
        }

        // The count removed is the number actually sent, capped at 20, so any items beyond that
        // stay queued.
        queue.remove(size);
        BaseApplication.i("sent successfully " + gaUrl + " " + entity);
        if (EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class))
            EventBus.getDefault().post(new GAManagerSendEvent(entity, gaUrl, (String) result.getBody(), true));
        return true;
    }

    public void setTrackingId(String trackingId) {
        // Null or empty resets the id to the default rather than storing it.
        if (TextUtils.isEmpty(trackingId))
            this.trackingId = "UA-00000000-0";
        else
            this.trackingId = trackingId;
    }

    public void trackEventWithTid(String category, String action, String label, String value, String payload, String tid)
    {
        // An empty or null tid drops the event. The "-1" marker is handled below.
        if (TextUtils.isEmpty(tid))
        {
            BaseApplication.i("ignore event, as tid is empty");
            return;
        }

        Map<String, String> map = new HashMap<>();

        map.put("v", "1");
        // "-1" means use the manager's current trackingId; any other value is sent as the tid.
        map.put("tid", "-1".equals(tid) ? trackingId : tid);
        map.put("t", "event");
        map.put("cid", application.getDmaDeviceId());
        map.put("ec", URLEncoder.encode(category));
        map.put("ea", URLEncoder.encode(action));
        map.put("logTIME", "" + System.currentTimeMillis());

        if (!TextUtils.isEmpty(label))
            map.put("el", URLEncoder.encode(label));

        if (!TextUtils.isEmpty(value))
            map.put("ev", URLEncoder.encode(value));

        // Payload pairs are added after the standard keys, so they replace any with the same name,
        // and their values are not encoded here. Pairs without a value are skipped.
        if (!TextUtils.isEmpty(payload)) {
            final String[] params = payload.split("&");

            for (String param : params) {
                final String[] v = param.split("=");
                if (v.length > 1) {
                    map.put(v[0], v[1]);
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        boolean first = false;

        for (String key : map.keySet()) {
            if (first)
            {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));

            first = true;
        }

        enqueue(sb.toString());
    }

    public void trackNativeEvent(String action, String label)
    {
        // Native events are sent only when a tracking id is stored under this preference key;
        // otherwise the call does nothing.
        String id = application.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID", null);

        if (!TextUtils.isEmpty(id))
        {
            String encodedLabel = URLEncoder.encode(label);

            // An encoded label of 500 characters or more is cut to its first 499. These hits carry
            // no logTIME, so doSend posts them unchanged.
            if (encodedLabel.length() >= 500) {
                encodedLabel = encodedLabel.substring(0, 499);
            }

            enqueue("v=1&tid=" + id + "&t=event&cid=" + application.getDmaDeviceId() + "&ec=DialMyApp&ea=" + action + "&el=" + encodedLabel);
        }
    }

    public static void reportEvent(BaseApplication application, String category, String action, String label, String value, String payload)
    {
        // Any Throwable from the lookup or the tracking call is swallowed, so reporting never
        // affects the caller.
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackEvent(category, action, label, value, payload);
        } catch (Throwable th)
        {
        }
    }

    public static void reportEventWithTid(BaseApplication application, String category, String action, String label, String value, String payload, String tid)
    {
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackEventWithTid(category, action, label, value, payload, tid);
        } catch (Throwable th)
        {
        }
    }

    public static void reportNativeEvent(BaseApplication application, String action, String label)
    {
        try {
            InjectingRef.getManager(application).get(GAManager.class).trackNativeEvent(action, label);
        } catch (Throwable th)
        {
        }
    }

    /**
     * Posted only when something subscribes to it. The response is "" on failure and the response
     * body on success.
     */
    public class GAManagerSendEvent {
        public String payload;
        public String url;
        public String response;
        public boolean success;

        public GAManagerSendEvent(String payload, String url, String response, boolean success) {
            this.payload = payload;
            this.url = url;
            this.response = response;
            this.success = success;
        }

        public String getPayload() {
            return payload;
        }

        public String getResponse() {
            return response;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static long getSendDelayMillis()
    {
        Calendar calendar = Calendar.getInstance();

        // HOUR ranges from 0 to 11, so a morning hour and the matching afternoon hour give the
        // same delay.
        int h = calendar.get(Calendar.HOUR); // 12 hour format
        int m = calendar.get(Calendar.MINUTE);

        // Shifts the clock back two hours, adds one when past the half hour, and wraps into 0 to
        // 11. For example, 3:45 gives 2, so an eight-hour delay; 9:10 gives 7, so four hours; 1:00
        // gives 11, so no delay.
        h -=2;
        if (m > 30)
        {
            h +=1;
        }

        if (h < 0)
        {
            h +=12;
        }

        if (h <= 3) return  TimeUnit.HOURS.toMillis(8);
        if (h <= 7) return  TimeUnit.HOURS.toMillis(4);
        return 0;
    }
}
