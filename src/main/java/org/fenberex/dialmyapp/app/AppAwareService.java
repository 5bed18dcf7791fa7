/*
 * Base service that obtains the application while its base context is attached, injects itself and
 * starts the application, then forwards scheduling, UI posting and logging to it. If the reference
 * is null, getDMAApplication retries the lookup and throws IllegalStateAppNull when that fails.
 * Every forwarding method catches that exception and logs or prints it, so callers never see it.
 * Creation and destruction are announced through debugBroadcast with the service's simple class
 * name.
 */
package org.fenberex.dialmyapp.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public class AppAwareService extends Service {

    /**
     * Set in attachBaseContext or lazily by getDMAApplication, and stays null while both lookups
     * fail.
     */
    private BaseApplication application;

    public final String name;

    /**
     * Action names passed to debugBroadcast in onCreate and onDestroy.
     */
    public static final String ON_SERVICE_CREATE="OnServiceCreate";
    public static final String ON_SERVICE_DESTROY="OnServiceDestroy";


    /**
     * Android creates services through a public no-argument constructor, so a subclass needs one
     * that calls this with its name.
     */
    public AppAwareService(final String name) {
        this.name = name;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Any failure is logged and swallowed so the service can still be created;
        // getDMAApplication retries the lookup on first use.
        try {
            application = InjectingRef.getApplicationInstance(newBase);
            application.inject(this);
            application.startup();
        } catch (Throwable t) {
            BaseApplication.e("cannot init app:"+t);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
     // Returning null means clients cannot bind, so the service can only be started.
     return null;
    }


    public void execute(Runnable runnable) {
        try {
            getDMAApplication().execute(runnable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+e.toString());
        }
    }

    /**
     * A missing application is handled separately at each step: once when scheduling, and again
     * when the delay ends and the runnable is re-submitted through execute.
     */
    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        try {
            getDMAApplication().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDMAApplication().execute(runnable);
                    } catch (IllegalStateAppNull e) {
                        BaseApplication.e("App is null in service:"+getClass() + " trace: "+e.toString());
                    }
                }
            }, delay, timeUnit);
        } catch (IllegalStateAppNull ise) {
            ise.printStackTrace();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        try {
            getDMAApplication().runOnUiThread(runnable);
        } catch (IllegalStateAppNull ise) {
            ise.printStackTrace();
        }
    }
    public void runOnUiThreadDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {
        try {
            getDMAApplication().runOnUiThreadDelayed(runnable, delay, timeUnit);
        } catch (IllegalStateAppNull ise) {
            ise.printStackTrace();
        }
    }

    public void v(Throwable t) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void d(Throwable t) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    /**
     * i and w call static BaseApplication methods and skip the application check, so they log even
     * when no application is available.
     */
    public void i(Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void w(Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, t.getMessage()), t);
    }

    /**
     * getDMAApplication is called only as a check. When it throws, an "App is null" line is logged
     * in place of the message and the original error text is lost.
     */
    public void e(Throwable t) {
        try {
            getDMAApplication();
            BaseApplication.e(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void d(String msg) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, msg));
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void v(String msg) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, msg));
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void i(String msg) {
        BaseApplication.i(String.format("@%s %s", name, msg));
    }

    public void w(String msg) {
        BaseApplication.w(String.format("@%s %s", name, msg));
    }

    /**
     * Unlike the Throwable-only e, a missing application here only prints the stack trace to
     * standard error.
     */
    public void e(String msg) {
        try {
            getDMAApplication();
            BaseApplication.e(String.format("@%s %s", name, msg));
        } catch (IllegalStateAppNull appNull) {
            appNull.printStackTrace();
        }
    }

    public void d(String msg, Throwable t) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, msg), t);
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void v(String msg, Throwable t) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, msg), t);
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    public void i(String msg, Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, msg), t);
    }

    public void w(String msg, Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, msg), t);
    }

    public void e(String msg, Throwable t) {
        try {
            getDMAApplication();
            BaseApplication.e(String.format("@%s %s", name, msg), t);
        } catch (IllegalStateAppNull appNull) {
            appNull.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        try {
            // The create broadcast goes out before super.onCreate, and the destroy broadcast after
            // super.onDestroy.
            getDMAApplication().debugBroadcast(AppAwareService.ON_SERVICE_CREATE, "service", this.getClass().getSimpleName());
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getDMAApplication().debugBroadcast(AppAwareService.ON_SERVICE_DESTROY, "service", this.getClass().getSimpleName());
        } catch (IllegalStateAppNull appNull) {
            BaseApplication.e("App is null in service:"+this.getClass() + " trace: "+appNull.toString());
        }
    }

    /**
     * Returns the cached reference; otherwise it looks the application up through the base context
     * and caches it. A lookup that throws or returns null becomes IllegalStateAppNull, so callers
     * get either a non-null application or that exception.
     */
    public BaseApplication getDMAApplication() throws IllegalStateAppNull {
        if (application != null) {
            return application;
        } else {
            try {
                application = InjectingRef.getApplicationInstance(getBaseContext());
            } catch (Throwable throwable) {
                throw new IllegalStateAppNull();
            }
            if (application != null) {
                return application;
            } else {
                throw new IllegalStateAppNull();
            }
        }
    }
}
