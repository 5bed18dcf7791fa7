package org.fenberex.dialmyapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMAControllerTest {
    private Application app;
    private final List<Boolean> reported = new ArrayList<>();
    private final DMAController.OnOptStatusListener listener = new DMAController.OnOptStatusListener() {
        @Override
        public void onInterceptingChanged(boolean isSuppressed) {
            reported.add(isSuppressed);
        }

        @Override
        public void onStatusError(int statusCode, String errorMessage) {
            throw new AssertionError(errorMessage);
        }
    };

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
    }

    @Test
    public void stopAndResumeTheSdkAndTheInterception() throws Exception {
        DMAController.stopDMA(app);
        assertTrue(DMAController.getStoppedState(app));
        assertNull(InjectingRef.getApplicationInstance(app));
        DMAController.resumeDMA(app);
        assertFalse(DMAController.getStoppedState(app));
        assertNotNull(InjectingRef.getApplicationInstance(app));

        DMAController.stopIntercepting(app, listener);
        DMAController.checkInterceptingState(app, listener);
        assertFalse(DMAController.getStoredInterceptingState(app));
        DMAController.resumeIntercepting(app, listener);
        assertTrue(DMAController.getStoredInterceptingState(app));

        // with the opt feature the same calls go through OptController
        new PreferencesHolder(app).putBoolean("DMA_USE_OPT_FEATURE", true);
        DMAController.stopIntercepting(app, listener);
        DMAController.checkInterceptingState(app, listener);
        assertFalse(DMAController.getStoredInterceptingState(app));
        DMAController.resumeIntercepting(app, listener);
        assertEquals(List.of(false, false, true, false, false, true), reported);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/company"));
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap("08001234567", new Interceptor(intent, "Company")));
        String stored = app.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE).getString("INTERCEPTORS_MAP", null);
        Interceptor back = Interceptor.parse(new JSONObject(stored).getString("08001234567"));
        assertEquals("Company", back.getLabel());
        assertEquals(intent.getData(), back.getIntent().getData());
    }
}
