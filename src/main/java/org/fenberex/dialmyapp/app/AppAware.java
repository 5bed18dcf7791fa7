/*
 * Base for components that need the application without being an Android component. The
 * constructor looks the application up through InjectingRef, casts it to T and injects the new
 * object before any subclass constructor body runs. Task scheduling, UI posting, activity starts
 * and logging then forward to that application. Every log line is prefixed with "@" and the
 * component name.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.Injectable;

public class AppAware<T extends BaseApplication> implements Injectable {
    public final T application;
    public final String name;

    public AppAware(Context context, final String name) {
        this.name = name;
        // The cast is unchecked, so a mismatched T fails only where a member typed T is used.
        application = (T) InjectingRef.getApplicationInstance(context);
        application.inject(this);
    }

    @Override
    public void destroy() {
    }

    public void execute(Runnable runnable) {
        application.execute(runnable);
    }

    /**
     * The application's executeDelayed waits out the delay, and then the runnable is handed to
     * execute. The task therefore runs on the application's normal execute path rather than
     * wherever the delayed callback fires.
     */
    public void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                application.execute(runnable);
            }
        }, delay, timeUnit);
    }

    @Override
    public String getName() {
        return name;
    }

    public void runOnUiThread(Runnable runnable) {
        application.runOnUiThread(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        application.runOnUiThreadDelayed(runnable, delay, timeUnit);
    }

    public void startActivity(Intent intent) {
        application.startActivity(intent);
    }

    public void v(Throwable t) {
        application.v(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void d(Throwable t) {
        application.d(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void startActivity(JSONObject extraParameters) {
        application.startActivity(extraParameters);
    }

    public void i(Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void w(Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void e(Throwable t) {
        BaseApplication.e(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void d(String msg) {
        application.d(String.format("@%s %s", name, msg));
    }

    public void d(String msg, Throwable t) {
        application.d(String.format("@%s %s", name, msg), t);
    }

    public void v(String msg) {
        application.v(String.format("@%s %s", name, msg));
    }

    public void v(String msg, Throwable t) {
        application.v(String.format("@%s %s", name, msg), t);
    }

    public void i(String msg) {
        BaseApplication.i(String.format("@%s %s", name, msg));
    }

    public void i(String msg, Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, msg), t);
    }

    public void w(String msg) {
        BaseApplication.w(String.format("@%s %s", name, msg));
    }

    public void w(String msg, Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, msg), t);
    }

    public void e(String msg) {
        BaseApplication.e(String.format("@%s %s", name, msg));
    }

    public void e(String msg, Throwable t) {
        BaseApplication.e(String.format("@%s %s", name, msg), t);
    }
}
