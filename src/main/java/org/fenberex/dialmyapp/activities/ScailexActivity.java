package org.fenberex.dialmyapp.activities;

import android.content.Intent;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.fenberex.obfuscated.CompanyProfile;

public class ScailexActivity extends WebViewActivity {

	public CompanyProfileManager companyProfileManager;

	@Override
	public void onBeforeWebViewCreated() {
        CompanyProfile sunyProfile = companyProfileManager.findProfile("SUNY");
        String url = sunyProfile != null && sunyProfile.getProfileViewUrl() != null ?
                sunyProfile.getProfileViewUrl() :
                "https://" + RestClientConfiguration.getAPIServerHost(getApplicationContext()) + "/assets/wellknown/scailex/main.html";

        Intent intent = getIntent();
        if (sunyProfile !=null ) {
            intent.putExtra("icon", sunyProfile.getLogo());
        }
        intent.putExtra("url", url);
		super.onBeforeWebViewCreated();
	}

}
