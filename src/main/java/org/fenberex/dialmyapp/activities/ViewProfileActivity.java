package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.JsonResponseParser;
import org.fenberex.obfuscated.ProfileEntry;
import org.fenberex.obfuscated.RequestCallback;
import org.fenberex.obfuscated.RequestClient;

public class ViewProfileActivity extends NotificationActivity {

    /**
     * Posted on the EventBus after an attempt to open a profile
     * */
    public static class ProfileStatusEvent {

        public static int SUCCESS = 1;
        public static int FAILURE = 2;
        public int status ;

        public ProfileStatusEvent (int status) {
            this.status = status;
        }

        public int getStatus () {
            return status;
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
       super.attachBaseContext(newBase);
    }

    @Override
    public void onAfterWebViewCreated() {
        try {
            if(getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                super.onAfterWebViewCreated();
            } else {
                final String url = getIntent().getDataString();
                if (url != null && url.matches(".*://.*/assets/lucy/standard.html\\?profile=.*")) {
                    String profileUrl = Uri.parse(url).getQueryParameter("profile");
                    try {
                        profileUrl = URLDecoder.decode(profileUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class).requestProfileRefresh(
                            profileUrl,
                            true,
                            new ITypedCallback<CompanyProfile>() {

                                @Override
                                public void onSucceed(CompanyProfile result) {
                                    if (result != null) {
                                        onProfileUrl(result.getProfileKeyValue());

                                        Intent intent = new Intent();
                                        intent.putExtra("url", result.getProfileViewUrl());
                                        //keep the no-open-event flag for the new intent
                                        if (getIntent().getBooleanExtra("noOpenEvent", false)) {
                                            intent.putExtra("noOpenEvent", true);
                                        }
                                        setIntent(intent);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewProfileActivity.super.onAfterWebViewCreated();
                                            }
                                        });

                                        if (result.isShowAd()) {
                                            onPauseHook();
                                        }
                                    } else {
                                        // no such profile: the link itself is loaded
                                        getIntent().putExtra("url", url);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewProfileActivity.super.onAfterWebViewCreated();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } else if (url != null && url.toLowerCase().matches(("https://app\\.example/profile?.*").toLowerCase())) {
                    final String originalUrl = url.replaceAll(" ", "%20");

                    final CompanyProfileManager cmg = InjectingRef.getManager(getContext()).get(CompanyProfileManager.class);
                    BaseApplication.i("Url contains shareId:" + originalUrl.contains("shareId") + "  allowToOpenSharedProfile:" + application.getPreferences().getBoolean("allowToOpenSharedProfiles", false));
                    if(originalUrl.contains("shareId")) {
                        if (application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                            BaseApplication.i("Updated url to load profile: " + originalUrl);
                            ViewProfileActivity.loadSharedProfileUrl(originalUrl, getContext(), new ITypedCallback<String>() {
                                @Override
                                public void onSucceed(String sharedUrl) {
                                    Intent intent = new Intent();
                                    intent.putExtra("url", sharedUrl);
                                    setIntent(intent);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewProfileActivity.super.onAfterWebViewCreated();
                                        }
                                    });
                                }

                            });
                        } else {
                            cmg.reloadProfile("https://app.example/profile?profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed", new ITypedCallback<CompanyProfile>() {
                                @Override
                                public void onSucceed(CompanyProfile result) {
                                    showProfileWithUrl(result, cmg, true, 0, null, null, null, "profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed&redirectTo=" + Uri.encode(originalUrl));

                                }
                            });
                        }
                    } else {
                        if (application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                            InjectingRef.getManager(application).get(CompanyProfileManager.class).removeProfile(Uri.parse(originalUrl).getQueryParameter("profile"));
                        }
                        cmg.reloadProfile(originalUrl, new ITypedCallback<CompanyProfile>() {
                            @Override
                            public void onSucceed(CompanyProfile result) {
                                showProfile(result, cmg, true);
                            }
                        });
                    }
                } else if (
                        url != null && (
                                url.toLowerCase().matches("https://m\\.app\\.example/.*")
                                        || url.toLowerCase().matches("https://m2\\.app\\.example/.*")
                                        || url.toLowerCase().matches("https://mirror\\.app\\.example/.*")
                                        || url.toLowerCase().matches("https://app\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.carrier-one\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.carrier-two\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.utility\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.card-one\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.card-two\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.bank-one\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.bank-two\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.bank-three\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.electronics\\.example/.*")
                                        || url.toLowerCase().matches("https://menu\\.cosmetics\\.example/.*")
                                        || url.toLowerCase().matches("https://bank-four\\.example/centraldigital.*")
                                        || url.toLowerCase().matches("https://centraldigital\\.bank-four\\.example([/?#].*)?")
                                        || url.toLowerCase().matches("https://menu\\.carrier-three\\.example/.*")
                        )
                ) {
                    webView.loadUrl(url);
                } else {
                    openInBrowser(url);
                }

                // handle a telephone number in the query string
                handleQueryPhoneNumber(url);
                return;
            }
        } catch (Throwable e){
            BaseApplication.i("Exception in afterWebViewCreated " + e);
            return;
        }
        try {
            String url = getIntent().getStringExtra("url");
            String profileUrl = Uri.parse(url).getQueryParameter("profile");
            try {
                profileUrl = URLDecoder.decode(profileUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class).requestProfileRefresh(profileUrl, false, new ITypedCallback<CompanyProfile>() {
                        @Override
                        public void onSucceed(CompanyProfile result) {
                            if (result != null) {
                                onProfileUrl(result.getProfileKeyValue());

                                if(result.isShowAd()) {
                                    onPauseHook();
                                }
                            }
                        }
                    }
            );
            handleQueryPhoneNumber(url);
        } catch (Throwable e){
            return;
        }
    }

    @Override
    public void onBeforeWebViewCreated() {
        super.onBeforeWebViewCreated();

        applyIntentSetProps();
    }

    public final void applyIntentSetProps() {
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                String intentSetPropsJSONString = getIntent().getStringExtra("intent_set_props");
                if (!TextUtils.isEmpty(intentSetPropsJSONString)) {
                    JSONObject jsonObject = new JSONObject().put("set_props", new JSONArray(intentSetPropsJSONString));
                    InjectingRef.getManager(application).get(PhoneUtils.class).applySetProps(jsonObject);
                }
            }
        } catch(Exception e) {
            logInfo("getIntentSetProps: " + e.getLocalizedMessage());
        }
    }

    public final void handleQueryPhoneNumber(final String url) throws UnsupportedEncodingException {
         Uri shareUri = Uri.parse(url);
         String encodedPhoneNumber = shareUri.getQueryParameter("pn");
         String phoneNumberHint = shareUri.getQueryParameter("ph");
         BaseApplication.i("phone number from query string:" + encodedPhoneNumber);
         if (!TextUtils.isEmpty(encodedPhoneNumber)) {
             String phone = new String(Base64.decode(encodedPhoneNumber, Base64.DEFAULT), "UTF-8");
             if (!TextUtils.isEmpty(phone)) {
                 phone = phone.trim();
             }
             InjectingRef.getManager(getActivity()).get(PhoneManager.class).handlePhoneNumber(phone, phoneNumberHint);
         }
     }

    public final void openInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        finish();
    }

    public final void onProfileUrl(String profileName) {
    }

    public static void openProfileWithOptions(final CompanyProfileManager cmg, String profileName, final boolean webOnly, final boolean reload) {
        openProfileWithFlags(cmg, profileName, webOnly, reload,
                Intent.FLAG_ACTIVITY_CLEAR_TOP, null);
    }

    public static void openProfileWithFlags(final CompanyProfileManager cmg, String profileName, final boolean webOnly, final boolean reload, final int flags, final String pushData) {
        cmg.requestProfileRefresh(profileName, reload, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile result) {
                showProfileWithExtras(result, cmg, webOnly, flags, pushData, null, null);
            }
        });
    }

    public static void openProfile(final CompanyProfileManager cmg, String profileName, final boolean webOnly) {
        openProfileWithOptions(cmg, profileName, webOnly, false);
    }

    public static void openProfileByName(final CompanyProfileManager cmg, String profileName) {
        openProfile(cmg, profileName, false);
    }

    public static void showProfile(CompanyProfile result, CompanyProfileManager cmg, boolean webOnly) {
        showProfileWithFlags(result, cmg, webOnly, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void showProfileWithFlags(CompanyProfile result, CompanyProfileManager cmg, boolean webOnly, int flags) {
        showProfileWithExtras(result, cmg, webOnly, flags, null, null, null);
    }

    public static void showProfileWithExtras(CompanyProfile result, CompanyProfileManager cmg, boolean webOnly, int flags, String pushData, final String originalPhoneNumber, final String intentSetProps){
        showProfileWithUrl(result, cmg, webOnly, flags, pushData, originalPhoneNumber, intentSetProps, null);
    }

    public static void showProfileWithUrl(CompanyProfile result, CompanyProfileManager cmg, boolean webOnly, int flags, String pushData, final String originalPhoneNumber, final String intentSetProps, final String urlQuery) {
        if (result == null) {
            EventBus.getDefault().post(new ProfileStatusEvent(ProfileStatusEvent.FAILURE));
            return;
        }

        if (webOnly) {
            String urlPrefix = getProfileUrlPrefix(cmg.application.getApplicationContext());
            String url = urlPrefix + MessageManager.urlEncode(result.getProfileKeyValue());
            if(!TextUtils.isEmpty(urlQuery))
                url = getStandardUrlPrefix(cmg.application.getApplicationContext()) + urlQuery;
            Intent intent = buildProfileIntentWithExtras(cmg, result, url, pushData, flags, originalPhoneNumber, intentSetProps);
            cmg.startActivity(intent);
            EventBus.getDefault().post(new ProfileStatusEvent(ProfileStatusEvent.SUCCESS));
            return;
        }

        String urlPrefix = getProfileUrlPrefix(cmg.application.getApplicationContext());
        String url = urlPrefix + MessageManager.urlEncode(result.getProfileKeyValue());
        if(!TextUtils.isEmpty(urlQuery))
            url = getStandardUrlPrefix(cmg.application.getApplicationContext()) + urlQuery;

        if(!webOnly && urlQuery == null) {
            url = result.getProfileViewUrl();
            if(url == null) {
                JSONObject profileViewApp = result.getProfileViewApp();
                if(profileViewApp != null) {
                    cmg.startActivity(profileViewApp);
                    return;
                }
                url = urlPrefix + MessageManager.urlEncode(result.getProfileKeyValue());
            }

        }
        Intent i = buildProfileIntentWithExtras(cmg, result, url, pushData, flags, originalPhoneNumber, intentSetProps);
        cmg.startActivity(i);
        EventBus.getDefault().post(new ProfileStatusEvent(ProfileStatusEvent.SUCCESS));
    }

    public static Intent buildProfileIntent(CompanyProfileManager cmg, CompanyProfile result, String url, String pushData) {
        return buildProfileIntentWithFlags(cmg, result, url, pushData,
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent buildProfileIntentWithFlags(CompanyProfileManager cmg, CompanyProfile result, String url, String pushData, int flags) {
        return buildProfileIntentWithExtras(cmg, result, url, pushData, flags, "", null);
    }

    public static Intent buildProfileIntentWithExtras(CompanyProfileManager cmg, CompanyProfile result, String url, String pushData, int flags, final String originalPhoneNumber, final String intentSetProps) {
        String profileName = result.getProfileKeyValue();

        Intent i = new Intent(cmg.application, ViewProfileActivity.class)
                .putExtra("icon", result.getLogo())
                .putExtra("title", profileName)
                .putExtra("url", url)
                .putExtra("push_data", pushData)
                .putExtra("no_title", result.getProfile().optBoolean("no-title"))
                .putExtra("originalPhoneNumber", originalPhoneNumber)
                .putExtra("intent_set_props", intentSetProps);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);

        return i;
    }

    public static String getProfileUrlPrefix(Context context){


        return "https://" + RestClientConfiguration.getAPIServerHost(context)+ "/assets/lucy/standard.html?profile=";
    }

    public static String getStandardUrlPrefix(Context context){


        return "https://" + RestClientConfiguration.getAPIServerHost(context)+ "/assets/lucy/standard.html?";
    }

    public static void loadSharedProfileUrl(String requestUrl, final Context context, final ITypedCallback<String> callback) {

        final String urlQueryParam = Uri.parse(requestUrl).getEncodedQuery();
        final Uri uri = Uri.parse(requestUrl);
        HttpRequest request = new HttpRequest(HttpMethod.GET, requestUrl);
        request.setParser(new JsonResponseParser());
        request.setCallback(new RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {

                JSONObject response = (JSONObject) result.getBody();
                try {
                    JSONObject profile = response.getJSONObject("profile");
                    if(profile.optLong("version")==0L) {
                        profile.put("version", 1);
                    }
                    String shareId = uri.getQueryParameter("shareId");
                    if(!TextUtils.isEmpty(shareId)) {
                        profile.put("shareId", shareId);
                    }
                    CompanyProfileManager companyProfileMgr = InjectingRef.getManager(context).get(CompanyProfileManager.class);

                    String profileName = profile.optString("profile", "debug_profile_temporar");

                    companyProfileMgr.storeProfile(profileName.equals("DialMyApp Assistant") ? companyProfileMgr.profileFile(profileName) : companyProfileMgr.profileFile(profileName + "_temp"), profile);
                    CompanyProfile companyProfile = companyProfileMgr.addProfile(profileName);

                        Set<String> phoneNumbers = new HashSet<String>();
                        for (ProfileEntry profileEntry : companyProfile.getPhoneEntries()) {
                            phoneNumbers.add(profileEntry.getPhone());
                        }
                        InjectingRef.getManager(context).getApplicationInstance().getPreferences().putStringSet(
                                "debug_profile_temporar_phones", phoneNumbers);
                    InjectingRef.getManager(context).getApplicationInstance().getPreferences().putString(
                            "temp_profile", profileName);
                    if (callback == null) {
                        showProfileWithUrl(companyProfile, companyProfileMgr, true, 0, null, null, null, urlQueryParam);
                    } else {
                        String url = getStandardUrlPrefix(context) + urlQueryParam;
                        callback.onSucceed(url);
                    }
                } catch (JSONException e) {
                    InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, "Something wrong with the JSON format", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });

                }
            }

            @Override
            public void onFailure(final Exception exception) {

                InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

            }
        });
        RequestClient requestClient = RequestClient.getInstance(context);
        requestClient.executeAsync(request);
    }

    public static String getAssetsUrl(Context context){
        return "https://" + RestClientConfiguration.getAPIServerHost(context)+ "/assets";
    }
}
