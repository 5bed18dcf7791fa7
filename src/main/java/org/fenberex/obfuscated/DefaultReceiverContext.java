package org.fenberex.obfuscated;

import android.content.Context;

/**
 * The ReceiverContext of a plain broadcast (AppReceiver, replayed job): no redirection, and the
 * handled flag is only remembered.
 */
public class DefaultReceiverContext implements ReceiverContext {
    public final Context context;
    private volatile boolean handled;

    public DefaultReceiverContext(Context context) {
        this.context = context;
    }

    @Override
    public void complete(boolean handled) {
        this.handled = handled;
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public int getInterceptType() {
        return 0;
    }
}
