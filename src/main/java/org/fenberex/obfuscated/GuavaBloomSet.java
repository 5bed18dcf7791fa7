/*
 * Adapts a Guava BloomFilter to StringFilter: accept is true for possible members and false only
 * for values never added.
 */
package org.fenberex.obfuscated;

import com.google.common.hash.BloomFilter;

public class GuavaBloomSet implements StringFilter {
    public BloomFilter<String> filter;

    public GuavaBloomSet(BloomFilter<String> filter){
        this.filter = filter;
    }

    @Override
    public boolean accept(String value) {
        return filter.mightContain(value);
    }
}
