package org.fenberex.obfuscated;

import org.fenberex.callmyapp.hash.BloomFilter;

/**
 * Adapts the org.fenberex.callmyapp.hash BloomFilter to StringFilter. accept returns mightContain
 * unchanged.
 */
public class CallMyAppBloomSet implements StringFilter {
    public BloomFilter<String> filter;

    public CallMyAppBloomSet(BloomFilter<String> filter){
        this.filter = filter;
    }

    @Override
    public boolean accept(String value) {
        return filter.mightContain(value);
    }
}
