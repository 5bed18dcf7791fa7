/*
 * Completion that ProfileDownloadTask hands to processUpdate: after the merge it reports the named
 * profile, then clears the name from manager.longProfileCache.
 */
package org.fenberex.obfuscated;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class ProfileDownloadCallback extends ITypedCallback {

    public final ProfileDownloadTask task;

    public ProfileDownloadCallback(ProfileDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onSucceed(Object data){
        // A name that is not a profile key is tried as a phone number, which may start a lookup;
        // with no match, no callback.
        if (task.cache.getProfile(task.profile) == null) {
            ProfileEntry entry = task.cache.getPhone(task.profile);
            if (entry != null) {
                task.callback.onSucceed(entry.profile);
            }
        } else {
            task.callback.onSucceed(task.cache.getProfile(task.profile));
        }
        task.cache.manager.i("successfully processed " + task.profile);
        task.cache.manager.longProfileCache.remove(task.profile);
    }
}
