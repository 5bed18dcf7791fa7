package org.fenberex.dialmyapp.util;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.obfuscated.ProfileEntry;

/**
 * The script rule of a profile: a JavaScript expression under "interception-rule" of the entry
 * (else of the profile), evaluated with the dialled number bound to "phone".
 */
public class RhinoHelper {
    /** True (go on) without a rule or when the rule fails; else the rule's result. */
    public static boolean shouldDoInterception(BaseApplication application, String phone, ProfileEntry entry) {
        String rule = entry.getJson().optString("interception-rule", null);
        if (rule == null) {
            JSONObject profile = entry.profile.getProfile();
            rule = profile == null ? null : profile.optString("interception-rule", null);
        }
        if (rule == null)
            return true;
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "phone", phone);
            boolean result = Context.toBoolean(cx.evaluateString(scope, rule, "interception-rule", 1, null));
            BaseApplication.i("interception rule for " + phone + ": " + result);
            return result;
        } catch (Exception e) {
            BaseApplication.i("interception rule failed: " + e);
            return true;
        } finally {
            Context.exit();
        }
    }
}
