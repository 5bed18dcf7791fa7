package org.fenberex.callmyapp.hash;

/**
 * A Bloom filter: mightContain is false only for values surely never added. Backed by Guava's
 * filter, which BloomFilterConverter rebuilds from its JSON form.
 */
public class BloomFilter<T> {
    public final com.google.common.hash.BloomFilter<T> filter;

    public BloomFilter(com.google.common.hash.BloomFilter<T> filter) {
        this.filter = filter;
    }

    public boolean mightContain(T value) {
        return filter.mightContain(value);
    }
}
