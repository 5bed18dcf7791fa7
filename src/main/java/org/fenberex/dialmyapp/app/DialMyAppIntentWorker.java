package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.obfuscated.DefaultReceiverContext;

public class DialMyAppIntentWorker extends Worker {
    public WorkerParameters workerParameters;
    public CountDownLatch countDownLatch = new CountDownLatch(0);

    public String action = null;
    public DialMyAppIntentWorker(Context context, WorkerParameters params) {
        super(context, params);
        workerParameters = params;
    }

    public static Bundle copyToBundle(Data load) {
        Bundle b = new Bundle();
        if (load != null && load.getKeyValueMap() != null
            && load.getKeyValueMap().keySet() != null) {
            Map<String, Object> objectMap = load.getKeyValueMap();
            for (String key : objectMap.keySet()) {
                Object value = objectMap.get(key);
                if (value instanceof String) {
                    b.putString(key, (String) value);
                }
                if (value instanceof Boolean) {
                    b.putBoolean(key, (Boolean) value);
                }
                if (value instanceof Double) {
                    b.putDouble(key, (Double) value);
                }
                if (value instanceof Integer) {
                    b.putInt(key, (Integer) value);
                }
                if (value instanceof Long) {
                    b.putLong(key, (Long) value);
                }
                if (value instanceof String[]) {
                    b.putStringArray(key, (String[]) value);
                }
            }
        }
        return b;
    }

    public final void executeDelayed(final Runnable task, long delay, TimeUnit unit) {
        BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
        if (application ==null) { return; }
        SharedExecutor executor = InjectingRef.getManager(getApplicationContext()).get(SharedExecutor.class);
        executor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute(task);
            }
        }, delay, unit);
    }

    @Override
    public Result doWork() {
        if(DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();
        }
        if (Looper.myLooper() == null)
            Looper.prepare();

        BaseApplication.i("Application defined:" + InjectingRef.ifApplicationDefined(getApplicationContext()));
        
        BaseApplication.i("WakeUpServiceJob in onRunJob " + workerParameters);
        
        try {
            BaseApplication.i("WakeUpServiceJob  in onRunJob " + "main thread" + workerParameters);
            BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
            if (application == null) {
                BaseApplication.i("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();
            }
            if(workerParameters.getInputData() != null) {
                action = workerParameters.getInputData().getString("action");
            }
            BaseApplication.i("WakeUpServiceJob before started WakeUpServiceJob " + action);
            if(action != null) {
                Intent i = new Intent();
                i.setAction(workerParameters.getInputData().getString("intent_action"));
                Uri data = null;
                try {
                    if(workerParameters.getInputData().getString("intent_data") != null) {
                        data = Uri.parse(workerParameters.getInputData().getString("intent_data"));
                    }
                }catch (Throwable e) {
                    BaseApplication.i("error parsing uri" + e);
                }
                i.setDataAndType(data, workerParameters.getInputData().getString("intent_type"));
                i.setPackage(workerParameters.getInputData().getString("intent_package"));
                i.putExtras(copyToBundle(workerParameters.getInputData()));
                AppReceiver receiver = new AppReceiver();
                DefaultReceiverContext receiverContext = new DefaultReceiverContext(getApplicationContext());
                receiver.dispatchIntent(getApplicationContext(), i, receiverContext);
                BaseApplication.i("WakeUpServiceJob finish WakeUpServiceJob " + action);
            }
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch(Throwable e) {
            return Result.failure();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    @Subscribe(sticky = false)
    public void onEvent(SubsystemFinishedEvent event) {
        try {
            BaseApplication.i("SubsystemFinishedEvent received:" + event.getSubsystemName());
            
            if (this.action != null && this.action.equalsIgnoreCase(event.getSubsystemName())) {
                EventBus.getDefault().unregister(this);
                countDownLatch.countDown();
            }
        } catch(Throwable e) {
            BaseApplication.i("exception in WakeUpServiceJob:" + e);
        }
    }
    @Override
    public void onStopped() {
        super.onStopped();
        countDownLatch.countDown();
    }
}
