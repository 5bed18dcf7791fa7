/*
 * Keeps one Bloom filter of strings, loaded from "bloomer.bloom" in the app's files directory and
 * kept current by downloading from "/phone.bloom?bloom" through the ReportingSubsystem send cycle,
 * where wantToSend picks a version and doSend fetches, parses, saves and notifies.
 * FeatureFlags.useJsonBloomFilter selects the format for both reading and requesting: either JSON
 * or a gzip stream holding a serialized Guava BloomFilter, a version and key/value extras. The
 * filter and version change together under the instance lock, and a loaded filter is replaced only
 * by a strictly higher version. The loaded flag turns true once the first file load has been
 * tried, and until then incoming messages and update requests are ignored.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.callmyapp.hash.BloomFilter;
import org.fenberex.callmyapp.hash.BloomFilterConverter;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.obfuscated.CallMyAppBloomSet;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.GuavaBloomSet;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.ReceiverContext;
import org.fenberex.obfuscated.RequestClient;
import org.fenberex.obfuscated.StreamResponseParser;
import org.fenberex.obfuscated.StringFilter;

public class BloomerManager extends ReportingSubsystem {
    /**
     * Null until the first successful load, and while null isAbsent answers false.
     */
    public StringFilter filter;
    /**
     * Set by forceUpdate() so the next send cycle downloads regardless of version, and cleared
     * once a download attempt returns.
     */
    public boolean forceUpdate;
    public RequestClient httpClient;
    /**
     * A synchronized collection, so any iteration must also hold its lock by hand, as
     * notifyListeners does.
     */
    public final Collection<BloomerListener> listeners;
    public volatile boolean loaded;
    /**
     * Highest version asked for through scheduleUpdate, where -1 means whatever the server
     * currently holds.
     */
    public volatile long pendingVersion;
    /**
     * Filled only by the binary format and cleared at the start of each extras read, so it
     * reflects the last parsed stream even when that stream's filter was not adopted.
     */
    public HashMap<String, String> extras;
    /**
     * -1 means no filter has been loaded yet.
     */
    public volatile long version;

    public BloomerManager(Context context) {
        super(context, "BloomerManager", "/phone.bloom?bloom");
        this.httpClient = RequestClient.getInstance(this.application);
        this.version = -1L;
        this.pendingVersion = -1L;
        this.loaded = false;
        this.forceUpdate = false;
        this.listeners = Collections.synchronizedCollection(new ArrayList());
        this.extras = new HashMap();
    }

    /**
     * Returns false when the file is missing or cannot be opened, so configure then falls back to
     * a download.
     */
    public final boolean loadFromFile() {
        try {
            File file = new File(this.application.getFilesDir(), "bloomer.bloom");
            if (file.exists()) {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    return this.loadFromStream(inputStream);
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Joins the lines without separators before parsing, so line breaks inside the JSON are
     * dropped, and returns false on read or JSON errors.
     */
    public final boolean loadFromJson(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String str = "";
            while (true) {
                str = bufferedReader.readLine();
                if (str == null) {
                    break;
                }
                stringBuilder.append(str);
            }
            inputStream.close();
            JSONObject json = new JSONObject(stringBuilder.toString());
            BloomFilter bloomFilter = BloomFilterConverter.fromJson(json);
            // A missing "version" reads as 0, which still beats the initial -1.
            long version = json.optLong("version", 0);
            // Returns true once parsing succeeds even if the filter is kept: with version 3 loaded
            // and 3 received, nothing changes, yet the caller sees success.
            synchronized (this) {
                if (version > this.version) {
                    this.version = version;
                    this.filter = new CallMyAppBloomSet(bloomFilter);
                }
                return true;
            }
        } catch (IOException e) {
            BaseApplication.e("read bloomer exception: " + e);
            return false;
        } catch (JSONException e) {
            BaseApplication.e("failed to form JSONObject for bloom filter " + e);
            return false;
        }
    }

    /**
     * In the binary layout, a gzip stream holds the serialized filter object, then a long version,
     * then an int count and that many pairs of UTF strings.
     */
    public final boolean loadFromStream(InputStream inputStream) {
        if (FeatureFlags.useJsonBloomFilter) {
            return this.loadFromJson(inputStream);
        }
        try {
            GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
            ObjectInputStream stream = openBloomFilterStream(gzipStream);
            com.google.common.hash.BloomFilter filter = (com.google.common.hash.BloomFilter) stream.readObject();
            long ver = stream.readLong();
            // key/value extras follow the filter; a stream without them is still accepted
            try {
                this.extras.clear();
                // The extras are cleared before the count is read, so an old stream that ends here
                // leaves them empty instead of stale.
                int extrasLength = stream.readInt();
                for (int i = 0; i != extrasLength; ++i) {
                    this.extras.put(stream.readUTF(), stream.readUTF());
                }
            } catch (Exception ignored) {

            }
            // The streams are closed by hand here, so on an exception they are left to the caller,
            // and doSend relies on closing having no effect on its byte array stream.
            stream.close();
            gzipStream.close();
            inputStream.close();
            synchronized (this) {
                if (ver > this.version) {
                    this.version = ver;
                    this.filter = new GuavaBloomSet(filter);
                }
                return true;
            }
        } catch (IOException e) {
            // A class that openBloomFilterStream rejects arrives here as an InvalidClassException,
            // which is an IOException, and makes the load fail.
            e(e);
        } catch (ClassNotFoundException e) {
            e(e);
        } catch (ClassCastException e) {
            e(e);
        } catch (Throwable throwable) {
            e(throwable);
        }
        return false;
    }

    /**
     * resolveClass lets through only com.google.common.hash classes, java.lang.Enum and
     * two-character names starting with '[', the primitive array names such as "[J" or "[B". Any
     * other class throws InvalidClassException and stops the read.
     */
    private static ObjectInputStream openBloomFilterStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (name.startsWith("com.google.common.hash.")
                        || "java.lang.Enum".equals(name)
                        || (name.length() == 2 && name.charAt(0) == '[')) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "unexpected class in bloom filter stream");
            }
        };
    }

    /**
     * Holds the collection's lock while iterating, and each listener is handed to execute instead
     * of being called inline.
     */
    public final void notifyListeners() {
        synchronized (this.listeners) {
            for (final BloomerListener bloomerListener : this.listeners) {
                this.runListener(bloomerListener);
            }
        }
    }

    public final void runListener(final BloomerListener bloomerListener) {
        this.execute(new Runnable() {
            @Override
            public void run() {
                bloomerListener.onLoaded();
            }
        });
    }

    /**
     * A listener added after a filter is in place is run at once, so it still learns that a filter
     * exists.
     */
    public void addListener(BloomerListener bloomerListener) {
        this.listeners.add(bloomerListener);
        if (this.filter != null) {
            this.runListener(bloomerListener);
        }
    }

    @Override
    public void configure() {
        super.configure();
        // Loading runs on a new thread so configure returns without waiting on file I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!BloomerManager.this.loadFromFile()) {
                    // loaded must be true before scheduleUpdate, which returns early otherwise;
                    // the -1 then makes wantToSend ask for the server's current version.
                    BloomerManager.this.loaded = true;
                    BloomerManager.this.i("not loaded");
                    BloomerManager.this.scheduleUpdate(-1L);
                } else {
                    BloomerManager.this.loaded = true;
                    // Listeners hear from a file load here and from a download in doSend.
                    BloomerManager.this.notifyListeners();
                }
            }
        }).start();
    }

    public void removeListener(BloomerListener bloomerListener) {
        this.listeners.remove(bloomerListener);
    }

    @Override
    public boolean doSend(Object object) throws IOException {
        // The argument is the Long that wantToSend returned, -1 for a forced or first download.
        long newVersion = ((Long) object).longValue();
        String resource = FeatureFlags.useJsonBloomFilter ? "/phone.bloom?bloom&format=json" : "/phone.bloom?bloom";
        this.i("Requesting update of bloomer to " + newVersion);
        // A download is skipped when a filter is loaded at the same or a higher version, unless
        // forced; with version 7, a request for 7 returns true at once, while a forced -1
        // downloads.
        if (this.version > 0 && this.version >= newVersion && !this.forceUpdate) {
            this.i("No need to update bloomer to version " + newVersion + " as current version is " + this.version);
            return true;
        } else {
            HttpRequest request = new HttpRequest(HttpMethod.GET, resource);
            request.setAllowCache(true);
            request.setParser(new StreamResponseParser());
            // The cast relies on StreamResponseParser returning the body as a
            // ByteArrayInputStream.
            ByteArrayInputStream byteArrayInputStream = (ByteArrayInputStream) httpClient.executeTask(request).getBody();
            if (byteArrayInputStream == null) {
                i("Failed to download bloomer update");
                // forceUpdate is cleared on both outcomes, so a failed forced download is not
                // retried as forced.
                forceUpdate = false;
                return false;
            } else {
                forceUpdate = false;
                // Marks the start so the same bytes can be written to disk after parsing, and
                // ByteArrayInputStream ignores the read limit.
                byteArrayInputStream.mark(0);
                if (!loadFromStream(byteArrayInputStream)) {
                    i("Failed to read loaded bloomer");
                    return false;
                } else {
                    // Rewinds even though loadFromStream closed the stream, which works because
                    // closing a ByteArrayInputStream has no effect.
                    byteArrayInputStream.reset();
                    File file = new File(application.getFilesDir(), "bloomer.bloom");
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] bytes = new byte[65536];
                        while (true) {
                            // Copies 64 KiB at a time until read returns -1, and a read of 0 bytes
                            // just loops again.
                            int length = byteArrayInputStream.read(bytes, 0, 65536);
                            if (length > 0) {
                                fileOutputStream.write(bytes, 0, length);
                            }
                            if (length < 0) {
                                break;
                            }
                        }
                        fileOutputStream.close();
                        i("Updated bloomer successfully saved: " + newVersion);
                    } catch (IOException ex) {
                        e(ex);
                    }
                    // Runs whenever parsing succeeded, even if saving the file failed.
                    notifyListeners();
                    return true;
                }
            }
        }
    }

    public void forceUpdate() {
        this.forceUpdate = true;
        // tryReport starts a send cycle in which wantToSend sees the flag and returns -1.
        this.tryReport();
    }

    /**
     * Returns true only when a filter exists and its accept rejects s, and it locks so it never
     * reads the filter while a load is replacing it.
     */
    public synchronized boolean isAbsent(String s) {
        boolean result;
        if (this.filter != null) {
            result = !this.filter.accept(s);
        } else {
            result = false;
        }
        return result;
    }

    public boolean hasNoFilter() {
        return this.filter == null;
    }

    @Override
    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent, ReceiverContext context) {
        // Broadcasts are dropped until the first file load attempt has finished.
        if (this.loaded) {
            super.onReceive(manager, receiver, intent, context);
        }

    }

    public void scheduleUpdate(long newVersion) {
        if (!this.loaded) {
            return;
        }
        synchronized (this) {
            // -1 always goes through, and any other version is skipped when already pending or
            // loaded; with version 5, a request for 5 is skipped while 6 sets pendingVersion and
            // reports.
            if (newVersion != -1L && (this.pendingVersion >= newVersion || this.version > 0L && this.version >= newVersion)) {
                StringBuilder builder = new StringBuilder("No need to update bloomer to ");
                builder.append(newVersion);
                this.i(builder.toString());
                return;
            }
            this.pendingVersion = newVersion;
        }
        this.tryReport();
    }

    @Override
    public Object wantToSend() {
        // A null result means there is nothing to send: with no network or
        // ConfigurationDataManager disabled; otherwise -1 when forced, pendingVersion when none is
        // loaded or a newer one is pending. For example, version 4 with pending 4 gives null,
        // while version -1 with pending -1 gives -1.
        return !this.checkNetConnection() ? null : (!ConfigurationDataManager.isEnabled(this.application) ? null : (this.forceUpdate ? Long.valueOf(-1L) : (this.version == -1L || this.pendingVersion > this.version ? this.pendingVersion : null)));
    }

    /**
     * Called through execute each time a load succeeds, and once on registration if a filter is
     * already present.
     */
    public interface BloomerListener {
        void onLoaded();
    }
}
