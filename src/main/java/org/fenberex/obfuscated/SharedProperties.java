/*
 * Collects values for web pages when constructed: the default locale, its language, profile data
 * built by UserDataBuilder from the app and the given properties, and a fixed hasGA flag. The page
 * can read them all as one JSON string through the JavascriptInterface method.
 */
package org.fenberex.obfuscated;

import android.webkit.JavascriptInterface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class SharedProperties {
    /**
     * The parameter props shadows the field. It only feeds UserDataBuilder, while setSharedProp
     * writes into the field, which field initializers have created before this body runs.
     */
    public SharedProperties(BaseApplication app, JSONObject props) {
        final Locale locale = Locale.getDefault();
        setSharedProp("locale", locale.toString());
        setSharedProp("lang", locale.getLanguage());
        UserDataBuilder builder = new UserDataBuilder(app, props);
        setSharedProp("userData", builder.toProfileJson(true, true));
        setSharedProp("hasGA", true);
    }

    /**
     * Putting a name again overwrites it. Failures from put are dropped, so a property that cannot
     * be stored is simply missing.
     */
    public void setSharedProp(String name, Object obj) {
        try {
            props.put(name, obj);
        } catch (JSONException ignore) {
        }
    }

    /**
     * What the page reads as __LucyConnector__.getSharedProps(): every property as JSON text.
     */
    @JavascriptInterface
    public String getSharedProps() {
        return props.toString();
    }

    public final JSONObject props = new JSONObject();
}
