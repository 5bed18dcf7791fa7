package org.fenberex.dialmyapp.messages;

import android.content.Context;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The profiles' messages. Push JSON without a "service" reaches it through onMessage.
 */
public class MessageManager extends Subsystem {
    public MessageManager(Context context) {
        super(context, "MessageManager");
    }
}
