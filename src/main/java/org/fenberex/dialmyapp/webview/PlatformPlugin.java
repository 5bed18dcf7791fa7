/*
 * Base for the app's Cordova plugins. execute runs handleAction once on Cordova's thread and then,
 * based on the returned ActionResult, leaves the callback open, finishes it, or reruns the handler
 * on the application's executor or the UI thread with uiThread true. dispatchAction turns any
 * thrown error into a callback error, and initialize injects the application's dependencies.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

public abstract class PlatformPlugin extends CordovaPlugin {
    public BaseApplication application;

    public abstract ActionResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean uiThread) throws JSONException;

    /**
     * SYNC finishes with success if the handler did not answer; the _SYNC variants finish the
     * callback before the rerun; WRONG marks an unknown action.
     */
    public enum ActionResult {ASYNC, SYNC, ASYNC_POOL_SYNC, ASYNC_POOL, UI_SYNC, UI, WRONG}

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        application = InjectingRef.getApplicationInstance(webView.getContext());
        application.inject(this);
    }

    /**
     * Catching Throwable makes a failing handler answer with its message and count as SYNC, so the
     * finish that follows in execute does nothing.
     */
    public final ActionResult dispatchAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean uiThread){
        try {
            return handleAction(action, args, callbackContext, uiThread);
        } catch (Throwable error) {
            application.e(error);
            callbackContext.error(error.getMessage());
            return ActionResult.SYNC;
        }
    }

    public final void finishIfUnfinished(CallbackContext callbackContext) {
        if (!callbackContext.isFinished())
            callbackContext.success();
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        final ActionResult result = dispatchAction(action, args, callbackContext, false);
        switch (result) {
            case ASYNC:
                return true;
            case SYNC:
                finishIfUnfinished(callbackContext);
                return true;
            // Falls through to ASYNC_POOL; the caller already has success, so the pooled rerun
            // cannot answer it.
            case ASYNC_POOL_SYNC:
                finishIfUnfinished(callbackContext);
            case ASYNC_POOL:
                application.execute(new Runnable() {
                    @Override
                    public void run() {
                        dispatchAction(action, args, callbackContext, true);
                        finishIfUnfinished(callbackContext);
                    }
                });
                return true;
            case UI_SYNC:
                finishIfUnfinished(callbackContext);
            case UI:
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchAction(action, args, callbackContext, true);
                        finishIfUnfinished(callbackContext);
                    }
                });
                return true;
            // Returning false lets Cordova report an unknown action, unless the handler already
            // answered.
            default:
                return callbackContext.isFinished();
        }
    }
}
