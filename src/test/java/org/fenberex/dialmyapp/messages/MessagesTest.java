package org.fenberex.dialmyapp.messages;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.Page;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/** A profile's messages as its page reads, posts, marks and removes them through ProfilePlugin. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private BackendServer server;
    private Page page;
    private int seen = 1;

    @Before
    public void setUp() throws Exception {
        Application app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        CompanyProfileManager profiles = InjectingRef.getManager(app).get(CompanyProfileManager.class);
        profiles.updateProfilesFiltered(new JSONArray().put("acme-telecom"), true, false, false);
        await(() -> profiles.findProfile("acme-telecom") != null);
        String url = server.url("https", "/assets/lucy/standard.html?profile=acme-telecom");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        page = new Page(screen, server.url("https", "/"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The next event of that name the subscription gets (other events, such as profile updates, pass by). */
    private JSONObject next(String subscription, String name) throws Exception {
        while (true) {
            JSONObject event = new JSONObject(page.await(subscription, ++seen).payload);
            if (name.equals(event.optString("event")))
                return event;
        }
    }

    private JSONObject profile() throws Exception {
        return new JSONObject(page.call("ProfilePlugin", "getByName", "acme-telecom").payload);
    }

    @Test
    public void theProfilePageReadsPostsMarksAndRemovesItsMessages() throws Exception {
        String events = page.exec("ProfilePlugin", "subscribe", "acme-telecom");
        JSONObject subscribed = new JSONObject(page.await(events, 1).payload);
        assertEquals(0, subscribed.getJSONObject("loaded").getJSONArray("messages").length());

        assertTrue(page.call("ProfilePlugin", "postChat", "acme-telecom", "Line", "My line is down").ok);
        assertTrue(page.call("ProfilePlugin", "postChat", "acme-telecom", "Line", "Still down").ok);
        next(events, "onmessagereceived");
        JSONObject added = next(events, "onmessagereceived");
        assertEquals("Still down", added.getJSONObject("message").getString("body"));
        JSONArray messages = profile().getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals(0, profile().getInt("unread"));

        int first = messages.getJSONObject(0).getInt("id");
        assertTrue(page.call("ProfilePlugin", "readUnreadMessage", "acme-telecom", first, false).ok);
        next(events, "readunreadchanged");
        assertEquals(1, profile().getInt("unread"));
        assertTrue(page.call("ProfilePlugin", "readAll", "acme-telecom").ok);
        next(events, "onreadall");
        assertEquals(0, profile().getInt("unread"));

        assertTrue(page.call("ProfilePlugin", "removeMessage", "acme-telecom", first).ok);
        next(events, "onmessageremoved");
        assertEquals("Still down", profile().getJSONArray("messages").getJSONObject(0).getString("body"));
        assertTrue(page.call("ProfilePlugin", "removeAllMessages", "acme-telecom").ok);
        next(events, "onremoveall");
        assertEquals(0, profile().getJSONArray("messages").length());
    }
}
