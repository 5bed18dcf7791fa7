package br.com.oi.tecnicovirtual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentInterceptorWrapperTest {

    @Test
    public void recordsTheIntentsOfTheLastStartCall() {
        IntentInterceptorWrapper wrapper = new IntentInterceptorWrapper(RuntimeEnvironment.getApplication());
        Intent[] both = {new Intent("a"), new Intent("b")};
        wrapper.startActivities(both);
        assertArrayEquals(both, wrapper.lastIntents);
        Intent one = new Intent("c");
        wrapper.startActivity(one);
        assertArrayEquals(new Intent[]{one}, wrapper.lastIntents);
        wrapper.startActivity(null);
        assertNull(wrapper.lastIntents);
    }
}
