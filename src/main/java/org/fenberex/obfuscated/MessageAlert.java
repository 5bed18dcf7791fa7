package org.fenberex.obfuscated;

import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * A message of a profile as the message manager received it.
 */
public class MessageAlert {
    public final MessageManager messageManager;
    public final JSONObject messageJson;

    public MessageAlert(MessageManager messageManager, JSONObject messageJson) {
        this.messageManager = messageManager;
        this.messageJson = messageJson;
    }
}
