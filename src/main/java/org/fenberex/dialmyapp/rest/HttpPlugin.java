/*
 * Carries web-layer calls to native services, chosen by the action name: "ga" drives analytics,
 * "post" sends a JSON POST, "get" reads a bundled asset, and "encryption" or "encryption2" builds
 * or parses a payload. Results of analytics sends come back as EventBus events, which
 * processGAResponses delivers to the callback that the latest "ga send" stored. A POST answers
 * through its request callback after executeAsync returns. Only a successfully read asset returns
 * SYNC, and every other path returns ASYNC.
 */
package org.fenberex.dialmyapp.rest;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.PlatformPlugin;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.JsonResponseParser;
import org.fenberex.obfuscated.PayloadHelper;
import org.fenberex.obfuscated.RequestCallback;
import org.fenberex.obfuscated.RequestClient;

public class HttpPlugin extends PlatformPlugin {
    /**
     * Set up by the field initializer, so every action of this plugin instance shares one client.
     */
    public RequestClient httpClient = RequestClient.getInstance(application);
    public GAManager gaManager;

    /**
     * Holds only the most recent "ga send" callback, so a later send replaces it, and every
     * analytics result goes to that one.
     */
    public CallbackContext gaCallback;

    @Override
    public ActionResult handleAction(String action, CordovaArgs args, final CallbackContext callbackContext, boolean webviewPaused) throws JSONException {
        // For "ga", argument 0 is the command, argument 1 the namespace, and the arguments after
        // those are values; optString gives "" for a missing index.
        if ("ga".equals(action)) {
            String cmd = args.optString(0);

            if ("send".equals(cmd)) {
                gaCallback = callbackContext;
                // The check keeps the subscriber from being registered twice, which EventBus
                // rejects with an exception.
                if (!EventBus.getDefault().isRegistered(this))
                    EventBus.getDefault().register(this);

                String namespace = args.optString(1);

                if ("pageview".equals(namespace)) {
                    gaManager.trackPageView(args.optString(2));
                } else if ("event".equals(namespace)) {
                    // Arguments 2 to 6 pass in order to trackEvent, and any missing one arrives as
                    // "".
                    gaManager.trackEvent(args.optString(2), args.optString(3), args.optString(4), args.optString(5), args.optString(6));
                }
            } else if ("set".equals(cmd)) {
                String namespace = args.optString(1);

                // Only this one setting is handled, matched without regard to case, and other
                // "set" namespaces do nothing.
                if ("tracking-id".equalsIgnoreCase(namespace)) {
                    String id = args.optString(2);
                    gaManager.setTrackingId(id);
                }
            }
        } else if ("post".equals(action)) {
            // POST arguments are the URL, a JSON body object and an optional JSON object of
            // headers.
            String url = args.optString(0);
            JSONObject payload = args.optJSONObject(1);
            JSONObject headers = args.optJSONObject(2);

            HttpRequest request = new HttpRequest(HttpMethod.POST, url);
            request.setBody(payload.toString());
            request.setStreaming(true);
            request.setParser(new JsonResponseParser());

            if (null != headers) {
                // Each header value is read with a null fallback, and a header is added only when
                // its value comes back non-null.
                for (Iterator<String> keys = headers.keys(); keys.hasNext();) {
                    String key = keys.next();
                    String value = headers.optString(key,null);
                    if (null != value)
                        request.addHeader(key, value);
                }
            }

            request.setCallback(new RequestCallback() {

                        @Override
                        public void onResponse(HttpResult result) {
                            // The body is cast to a JSONObject, and a null body gives a success
                            // with no value.
                            JSONObject jresult = (JSONObject)result.getBody();
                            if (null == jresult)
                                callbackContext.success();
                            else
                                callbackContext.success(jresult);
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            callbackContext.error(ex.getMessage());
                        }

            });
            // Returns at once; the request callback answers the web layer later, so the method
            // falls through to ASYNC.
            httpClient.executeAsync(request);
        } else if ("get".equals(action)) {
            String assetName = args.optString(0);
            // Argument 1 is read and its result thrown away, so it does not change which asset is
            // opened.
            args.optJSONObject(1);

            InputStream is = StreamUtils.openAsset(cordova.getActivity(), assetName);

            // When the asset can't be opened, no result is sent on this path and the method
            // returns ASYNC.
            if (is != null) {
                callbackContext.success(StreamUtils.getStreamContents(is));
                return ActionResult.SYNC;
            }
        } else if ("encryption".equalsIgnoreCase(action)) {
            // "encryption" takes the key first and the data second, while "encryption2" takes them
            // the other way round.
            String rawKey = args.optString(0);
            String inputData = args.optString(1);
            String outputData = null;
            try {
                // An exception here only prints its trace and leaves outputData null, so it ends
                // in the same empty success as an empty output.
                outputData = PayloadHelper.buildPayload(rawKey, inputData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(outputData)) {
                callbackContext.success();
            } else {
                callbackContext.success(outputData);
            }
        } else if ("encryption2".equalsIgnoreCase(action)) {
            String inputData = args.optString(0);
            String rawKey = args.optString(1);
            String outputData = null;
            try {
                outputData = PayloadHelper.parsePayload(rawKey, inputData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(outputData)) {
                callbackContext.success();
            } else {
                callbackContext.success(outputData);
            }
        }

        // Unknown actions also land here, with no callback called.
        return ActionResult.ASYNC;
    }

    @Override
    public void onStop() {
        // Undoes the EventBus registration made by "ga send" before the base class stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void processGAResponses(GAManager.GAManagerSendEvent sendEvent) {
        try {
            JSONObject response = new JSONObject();

            // A failed put is only printed, so the response sent may lack some keys.
            try {
                response.put("data", sendEvent.getPayload());
                response.put("url", sendEvent.getUrl());
                response.put("response", sendEvent.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Events that arrive before any "ga send" has stored a callback are dropped.
            if (gaCallback != null) {
                if (sendEvent.isSuccess()) {
                    gaCallback.success(response);
                } else {
                    gaCallback.error(response);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
