package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.obfuscated.ReceiverContext;
import org.fenberex.obfuscated.RequestClient;

/**
 * Every trigger ends in tryReport, which runs this subsystem's run() on its own actor instead of
 * the caller's thread.
 */
public abstract class ReportingSubsystem extends DiscoverableSubsystem implements Runnable, Receiver {
    protected final String url;
    protected RequestClient netConnection;
    protected NetworkManager networkManager;
    protected PhoneUtils phoneUtils;
    protected TelephonyManager telephonyManager;
    private final Actor actor;

    public ReportingSubsystem(Context context, String name, String url) {
        super(context, name);
        netConnection = RequestClient.getInstance(application);
        this.url = url;
        actor = new Actor(application, "Actor@" + name);
    }

    @Override
    public void configureReceivers() {
        super.configureReceivers();

        // Connectivity and phone-state broadcasts only retry the report and ignore the intent's
        // contents.
        registerReceiver(ConnectivityManager.CONNECTIVITY_ACTION, this);
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, this);
    }

    @Override
    public void handleIntent(Intent intent) {
        i(".handleIntent()");
        tryReport();
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        tryReport();
    }

    @Override
    public void onReceive(ReceivingManager manager, AppReceiver appReceiver, Intent intent, ReceiverContext ctx) {
        tryReport();
    }

    /**
     * A null from wantToSend means nothing is pending. A Throwable from doSend counts as a failed
     * send. SubsystemFinishedEvent is posted only when a subscriber exists.
     */
    @Override
    public final void run() {
        i("before get data");
        Object data = wantToSend();
        i("want to send");
        if (null == data) {
            i("data is null, exiting");
            if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)){
                EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }
            return;
        }

        boolean sent = false;
        try {
            i("Trying to send");
            sent = doSend(data);
        } catch (Throwable ex) {
            e(ex);
        }

        // The finished event is posted whether or not the send succeeded
        if (!sent) {
            if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)){
                EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }
            return;
        }

        i("Successfully sent");
        // retryCount is reset only after a successful send.
        retryCount.set(0);
        BaseApplication.i("send SubsystemFinishedEvent for name=" + getName());
        if (EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)){
            EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
        }
    }

    public void scheduleUpdateWhenNetworkNotAvailable(){}

    public void tryReport() {
        actor.execute(this);
    }

    public boolean checkNetConnection() {
        if (netConnection == null) {
            BaseApplication.i(String.format("@%s %s", name, "netConnection=null"));
            return false;
        }
        return true;
    }

    /**
     * Return true only when the data was delivered. Returning false or throwing leaves retryCount
     * unchanged.
     */
    public abstract boolean doSend(Object data) throws Exception;

    /**
     * Return null when there is nothing to send, which ends run() without calling doSend.
     */
    public abstract Object wantToSend();
    
    private static final int MAX_TRIES = 5;
    private static final int INITIAL_DELAY = 2;
    private AtomicInteger retryCount = new AtomicInteger(0);

}
