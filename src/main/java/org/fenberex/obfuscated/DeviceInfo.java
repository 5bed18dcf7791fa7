/*
 * Gathers the device's build properties into the shared INSTANCE when the class loads, and turns
 * them into JSON on request. The constructor reads each Build value once through the static
 * readers and stores it through the setters. toJson adds the current field values, a serial number
 * fetched afresh with the given Context, and the build time. Because the fields and setters are
 * public, later changes to the fields show up in the JSON.
 */
package org.fenberex.obfuscated;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo  {
    /**
     * Created during class initialization, so the Build values are read once per process unless a
     * setter changes them afterwards.
     */
    public final static DeviceInfo INSTANCE = new DeviceInfo();

    public String manufacturer;
    public String model;
    public String product;
    public String hardware;
    public String version;

    public DeviceInfo() {
        setManufacturer(readManufacturer());
        setModel(readModel());
        setProduct(readProduct());
        setHardware(readHardware());
        setVersion(readVersion());
    }

    public static String readSerial(Context context) {
        // Unlike the other readers this needs a Context, so the constructor leaves it out and
        // toJson calls it on every use.
        return DeviceSerialProvider.resolveSerialNumber(context);
    }

    public static String readManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String readModel() {
        return Build.MODEL;
    }

    public static String readProduct() {
        return Build.PRODUCT;
    }

    public static String readVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String readHardware() {
        return Build.HARDWARE;
    }

    public JSONObject toJson(Context context) {
        final JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null serial or field leaves
            // that key out instead of writing null.
            json.put("serial", readSerial(context));
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("product", product);
            json.put("hardware", hardware);
            json.put("version", version);
            // Build.TIME is the build time in milliseconds since the epoch.
            json.put("time", Build.TIME);
        } catch (JSONException ignore) {
        }
        return json;
    }

    public void setHardware(String value) {
        hardware = value;
    }

    public void setManufacturer(String value) {
        manufacturer = value;
    }

    public void setModel(String value) {
        model = value;
    }

    public void setProduct(String value) {
        product = value;
    }

    public void setVersion(String value) {
        version = value;
    }
}
