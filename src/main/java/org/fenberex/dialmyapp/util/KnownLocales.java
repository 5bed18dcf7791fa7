package org.fenberex.dialmyapp.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class KnownLocales {
    /**
     * Languages written right to left (ISO 639-1 codes, and the old "iw"/"ji" that Java still uses).
     */
    public static final Collection<String> listRtlLocales = Collections.unmodifiableList(Arrays.asList(
            "ar", "dv", "fa", "he", "iw", "ji", "ku", "ps", "sd", "ug", "ur", "yi"));
}
