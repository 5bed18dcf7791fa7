package org.fenberex.dialmyapp.webview;

import android.content.Context;

import org.apache.cordova.ConfigXmlParser;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;

public class DmaConfigXmlParser extends ConfigXmlParser {
    @Override
    public void parse(Context context) {
        // First checking the class namespace for dma_config.xml
        int id = R.xml.dma_config;
        // R.xml.dma_config is a resource ID, so 0 means the build has no such resource.
        if (id == 0) {
            // If we couldn't find dma_config.xml there, we'll look in the application's package
            id = context.getResources().getIdentifier("dma_config", "xml", context.getPackageName());
            if (id == 0) {
                BaseApplication.e("res/xml/dma_config.xml is missing!");
                // Returns without parsing, so no preferences or plugin entries are read.
                return;
            }
        }
        parse(context.getResources().getXml(id));
        // Set after parsing so it overrides any "hostname" in the XML.
        getPreferences().set("hostname", RestClientConfiguration.getAPIServerHost(context));

    }
}
