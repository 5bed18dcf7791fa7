package org.fenberex.dialmyapp.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the package they were built into; 0 when there is none.
 */
public class LibraryResourcesIdentifierUtil {
    public static int getLayoutIdentifier(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringIdentifier(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
