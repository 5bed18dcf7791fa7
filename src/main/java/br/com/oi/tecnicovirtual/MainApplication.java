/*
 * Initializes the dial library's injection with this application and DialMyAppComponent once, when
 * the process starts and before any activity runs.
 */
package br.com.oi.tecnicovirtual;

import android.app.Application;

import org.fenberex.dialmyapp.app.DialMyAppComponent;
import org.fenberex.dialmyapp.app.InjectingRef;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        InjectingRef.defineApplication(this, DialMyAppComponent.class);
    }
}
