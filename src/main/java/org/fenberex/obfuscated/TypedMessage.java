package org.fenberex.obfuscated;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;

public class TypedMessage extends MessageAlert {
	/**
	 * This list is not wrapped as unmodifiable, so callers can still change it.
	 */
	public static final List<String> TYPES = new ArrayList<String>() {{
		add("notification");
		add("popup");
		add("chat");
		add("web");
		add("browser");
	}};

	public TypedMessage(MessageManager messageManager, JSONObject messageJson) {
		super(messageManager, messageJson);
	}

	public String getType() {
		// A missing type field counts as a notification.
		return messageJson.optString("type", "notification");
	}
}
