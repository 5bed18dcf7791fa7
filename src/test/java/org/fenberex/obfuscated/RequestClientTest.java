package org.fenberex.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;

import stubs.backend.BackendData;
import stubs.backend.BackendServer;

/** Requests built by the SDK reach the host set in RestClientConfiguration and come back parsed. */
@RunWith(RobolectricTestRunner.class)
public class RequestClientTest {
    private BackendServer server;
    private RequestClient client;

    @Before
    public void setUp() throws Exception {
        Application app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        InjectingRef.getApplicationInstance(app);
        client = RequestClient.getInstance(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    static HttpResult await(RequestClient client, HttpRequest request, AtomicReference<Exception> failure) throws InterruptedException {
        return await(request, failure, () -> client.executeAsync(request));
    }

    static HttpResult await(HttpRequest request, AtomicReference<Exception> failure, Runnable send) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<HttpResult> result = new AtomicReference<>();
        request.setCallback(new RequestCallback() {
            @Override public void onResponse(HttpResult response) { result.set(response); done.countDown(); }
            @Override public void onFailure(Exception e) { failure.set(e); done.countDown(); }
        });
        send.run();
        assertTrue("callback not called", done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void requestReachesItsHostAndComesBackParsed() throws Exception {
        String hash = BackendData.sha256("+5521990000001", false);
        HttpRequest json = new HttpRequest(HttpMethod.GET, "/phone.check?profile=" + hash);
        json.setParser(new JsonResponseParser());
        HttpResult sync = client.executeRequest(json);
        assertEquals(200, sync.getStatusCode());
        assertEquals("acme-telecom", ((JSONObject) sync.getBody()).getJSONArray("profiles").getJSONObject(0).getString("profile"));

        HttpRequest async = new HttpRequest(HttpMethod.POST, "/phone.address2");
        async.setBody("{\"sync-since\":0,\"query\":[{\"name\":\"blue-bank\",\"sync\":0}],\"me\":\"k\"}");
        async.setParser(new JsonResponseParser());
        AtomicReference<Exception> failure = new AtomicReference<>();
        HttpResult asyncResult = await(client, async, failure);
        assertNull(failure.get());
        assertEquals("blue-bank", ((JSONObject) asyncResult.getBody()).getJSONArray("profiles").getJSONObject(0).getString("profile"));

        HttpRequest text = new HttpRequest(HttpMethod.GET, "/phone.check?profile=city-power");
        text.setParser(new TextResponseParser());
        assertTrue(((String) client.executeTask(text).getBody()).contains("\"city-power\""));

        HttpRequest stream = new HttpRequest(HttpMethod.GET, "/phone.bloom?bloom");
        stream.setParser(new StreamResponseParser());
        ByteArrayInputStream bloom = (ByteArrayInputStream) client.executeTask(stream).getBody();
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(bloom));
        assertTrue(((com.google.common.hash.BloomFilter<String>) in.readObject()).mightContain("+5511980000010"));

        HttpRequest bytes = new HttpRequest(HttpMethod.GET, "/phone.bloom?bloom");
        bytes.setParser(new ByteArrayResponseParser());
        assertArrayEquals(server.data.bloomBinary(), (byte[]) client.executeTask(bytes).getBody());

        BackendServer.Recorded first = server.requests("/phone.check").get(0);
        assertEquals("https", first.scheme);
        String ua = first.header("User-Agent");
        assertTrue(ua, ua.contains("DMA/") && ua.endsWith("; dmaPackage br.com.oi.tecnicovirtual"));
        assertEquals("br.com.oi.tecnicovirtual", first.header("X-Requested-With"));
        assertTrue(first.query, first.query.contains("android=br.com.oi.tecnicovirtual"));
    }

    @Test
    public void httpErrorsAndUnreachableHostReachTheCallbacks() throws Exception {
        // a 4xx with a JSON body comes back with its status
        HttpRequest unknown = new HttpRequest(HttpMethod.GET, "/phone.profile?profile=nobody");
        unknown.setParser(new JsonResponseParser());
        AtomicReference<Exception> failure = new AtomicReference<>();
        HttpResult notFound = await(client, unknown, failure);
        assertEquals(404, notFound.getStatusCode());
        // the synchronous form keeps the status too
        HttpRequest unknownSync = new HttpRequest(HttpMethod.GET, "/phone.profile?profile=nobody");
        unknownSync.setParser(new JsonResponseParser());
        assertEquals(404, client.executeRequest(unknownSync).getStatusCode());

        // a 4xx whose body is no JSON is a failure
        HttpRequest notJson = new HttpRequest(HttpMethod.GET, "/collect");
        notJson.setParser(new JsonResponseParser());
        assertNull(await(client, notJson, failure));
        assertTrue(failure.get().getMessage(), failure.get().getMessage().startsWith("Response code=400"));

        // nobody listens any more
        server.close();
        failure.set(null);
        HttpRequest gone = new HttpRequest(HttpMethod.GET, "/phone.check?profile=x");
        gone.setParser(new JsonResponseParser());
        assertNull(await(client, gone, failure));
        assertNotNull(failure.get());
        HttpResult none = client.executeTask(gone);
        assertEquals(-1, none.getStatusCode());
        assertNull(none.getBody());
        // the POST-only path (the logs' upload) tells its callback too
        failure.set(null);
        HttpRequest logs = new HttpRequest(HttpMethod.POST, "/phone.logs");
        logs.setBody("{\"device\":\"d\",\"logs\":\"l\"}");
        assertNull(await(logs, failure, () -> client.postAsync(logs)));
        assertNotNull(failure.get());
    }
}
