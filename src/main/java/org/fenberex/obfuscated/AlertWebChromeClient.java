/*
 * Routes page dialogs, console output and new-window requests from a Cordova system WebView to
 * native Android handling. The constructor installs the instance as the chrome client of the
 * engine's view. Alerts and confirms share buildAlert, which shows a dialog with the stored title
 * and ties its buttons and cancel path to the JsResult. Prompts keep Cordova's own handling.
 * Console lines go to the app log, with errors at error level.
 */
package org.fenberex.obfuscated;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

public class AlertWebChromeClient extends SystemWebChromeClient {
    /**
     * super(engine) has to run first because it sets parentEngine, which the next line reads. The
     * fields are assigned before the view gets this client, and installing it replaces whatever
     * chrome client the view had before.
     */
    public AlertWebChromeClient(Context context, String title, CordovaPreferences preferences, SystemWebViewEngine engine) {
        super(engine);
        // parentEngine is the engine stored by the SystemWebChromeClient constructor, so this
        // field refers to the same engine passed in.
        this.engine = parentEngine;
        this.context = context;
        this.title = title;
        ((SystemWebView) this.engine.getView()).setWebChromeClient(this);
    }

    public String title;

    public SystemWebViewEngine engine;
    public Context context;

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This is the older three-argument callback; it logs everything at info level, whatever
        // the message's severity.
        BaseApplication.i("WebConsole: " + sourceID + ":" + lineNumber + "\t" + message);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder dlg = buildAlert(message, result);
        dlg.create().show();
        // Returning true tells the WebView that the dialog is handled here, so the page's script
        // waits until the OK or cancel path settles the JsResult.
        return true;
    }

    /**
     * OK maps to result.confirm and a cancel (back key or outside touch) maps to result.cancel.
     * The builder is returned unshown so callers can add buttons first, as onJsConfirm adds
     * Cancel.
     */
    public final AlertDialog.Builder buildAlert(CharSequence message, final JsResult result) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context).
                setTitle(title).
                setMessage(message).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        result.cancel();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                result.confirm();
            }
        });
        return dlg;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder dlg = buildAlert(message, result);
        // The negative button also cancels, so confirm() in the page gets false from both Cancel
        // and a dismissed dialog.
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                result.cancel();
            }
        });
        dlg.create().show();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Dialog-style windows are refused by returning false.
        if (dialog) {
            return false;
        }
        // Other windows get a bare WebView handed back through the transport. Sending resultMsg is
        // what completes the page's request for a new window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        WebView newWin = new WebView(context);
        transport.setWebView(newWin);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String origin, String message, String defaultValue, JsPromptResult result) {
        // Prompts get Cordova's own handling rather than a dialog built here.
        return super.onJsPrompt(view, origin, message, defaultValue, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        // Only ERROR-level messages go to the error log; warnings and every other level are logged
        // as info.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            BaseApplication.e("WebConsole: " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "\t" + consoleMessage.message());
        else
            BaseApplication.i("WebConsole: " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "\t" + consoleMessage.message());

        return true; // supress messages from Android
    }
}
