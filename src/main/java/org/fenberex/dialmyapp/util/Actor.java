package org.fenberex.dialmyapp.util;

import java.util.ArrayDeque;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Runs its tasks one at a time, in order, on the application's shared executor.
 */
public class Actor {
    private final BaseApplication application;
    private final String name;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    public Actor(BaseApplication application, String name) {
        this.application = application;
        this.name = name;
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            if (running)
                return;
            running = true;
        }
        application.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }

            @Override
            public String toString() {
                return name;
            }
        });
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                BaseApplication.e(name + ": task failed", t);
            }
        }
    }
}
