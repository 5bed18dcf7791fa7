package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.obfuscated.CompanyProfile;

public class ViewChatActivity extends NotificationActivity {


    public static void openChatForProfile(final CompanyProfileManager cmg, String profileName) {
        cmg.fetchProfile(profileName, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile result) {
                if (result == null)
                    return;
                Intent i = buildChatIntent(cmg, result);
                cmg.startActivity(i);
            }
        });
    }

    public static Intent buildChatIntent(CompanyProfileManager cmg, CompanyProfile result) {
        String profileName = result.getProfileKeyValue();
        String url = result.getProfile().optString("chat-url");
        if(TextUtils.isEmpty(url)) {
            url = ViewProfileActivity.getProfileUrlPrefix(cmg.application.getApplicationContext()) + MessageManager.urlEncode(result.getProfileKeyValue());
            String viewUrl = result.getProfileViewUrl();
            if(viewUrl != null)
                url = viewUrl;
        }
        if(url.indexOf('#') == -1)
            url += "#/messages";

        Intent i = new Intent(cmg.application, ViewChatActivity.class)
                .putExtra("icon", result.getLogo())
                .putExtra("title", profileName)
                .putExtra("url", url);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return i;
    }
}
