/*
 * Keeps an on-air flag that is saved in preferences and reported in capabilities, and runs queued
 * one-shot listeners each time the value changes.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

    public class OnAirManager extends DiscoverableSubsystem {
        public final List<Runnable> listeners = Collections.synchronizedList(new ArrayList<Runnable>());

        public boolean onAir;

        public OnAirManager(Context context) {
            super(context, "OnAirManager");
        }

        public synchronized boolean getOnAir() {
            return onAir;
        }

        @Override
        public void configure() {
            super.configure();

            // Restores the value that dispatchOnAir saved, so the flag survives restarts.
            onAir = preferences.getBoolean("onAir", false);
        }

        @Override
        public void fillCapabilities(Bundle capabilities) {
            capabilities.putBoolean("onAir", onAir);
        }

        /**
         * Saves the value, runs every queued listener and then empties the list, so each listener
         * fires once, on the next change only.
         */
        public void dispatchOnAir(boolean onAir) {
            preferences.putBoolean("onAir", onAir);
            for (Runnable r : listeners)
                r.run();
            listeners.clear();
        }

        /**
         * Dispatches only on a real change, so setting the same value twice runs no listeners. The
         * object lock is held during dispatch, so getOnAir callers wait until the listeners
         * finish.
         */
        public synchronized void setOnAir(boolean onAir) {
            if (this.onAir != onAir) {
                this.onAir = onAir;
                dispatchOnAir(onAir);
            }
        }
    }
