package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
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

public class DialMyAppWorker extends Worker {
    WorkerParameters workerParameters;
    CountDownLatch countDownLatch = new CountDownLatch(0);

    private String action = null;

    public DialMyAppWorker(Context context, WorkerParameters params) {
        super(context, params);
        workerParameters = params;
    }

    private static Bundle copyToBundle(Data load) {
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

    private void executeDelayed(final Runnable task, long delay, TimeUnit unit) {
        BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
        if (application == null) {
            return;
        }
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
            BaseApplication.i("WakeUpServiceJob started WakeUpServiceJob " + action);

            if(action != null) {
                // the subsystem name is the part before the first underscore
                int i = action.indexOf("_");
                if(i > 0) {
                    action = action.substring(0, i);
                    BaseApplication.i("WakeUpServiceJob started real action = " + action);
                }
                Subsystem subsystem = InjectingRef.getApplicationInstance(getApplicationContext()).subsystemsByName.get(action);
                if (subsystem != null ) {
                    EventBus.getDefault().register(this);
                    Intent intent = new Intent();
                    if(workerParameters.getInputData() != null) {
                        intent.putExtras(copyToBundle(workerParameters.getInputData()));
                    }
                    
                    subsystem.handleIntentAsync(intent);
                }
            }
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch(Throwable e) {
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            return Result.failure();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        } finally {
            // also when the wait ended without the subsystem's event
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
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
