package org.fenberex.obfuscated;

import android.util.Log;

import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;

public abstract class JsonParser<T> extends ResponseParser<T> {
    @Override
    public T parse(HttpResponse resp) throws JSONException {
        // Parse failures are logged and then rethrown unchanged, so callers still see the original
        // exception.
        try {
            return parse(resp.getBody());
        } catch (JSONException e) {
            Log.e(BaseApplication.TAG, e.getMessage(), e);
            throw e;
        } catch ( Exception e) {
            Log.e(BaseApplication.TAG, e.getMessage(), e);
            throw e;
        }
    }

    public abstract T parse(String s) throws JSONException;
}
