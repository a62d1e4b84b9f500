/*
 * Exercises the cloud sign-in chain and camera registration against the shared CloudServer stub
 * and against a local HttpServer whose replies the test writes. signIn clears a result field, runs
 * WebLoginChainRequest with success and error listeners that both write to that field, and polls
 * until it is set. The malformed-reply test points the stored cloud server address at the local
 * server, then feeds one bad reply per step (region/find, node/find, authorize) and checks the
 * message each step gives. The registration test checks that adding a camera needs a signed-in
 * connection, and that it reports SUCCESS and then ALREADY_ADDED.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.android.volley.VolleyError;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.network.ConnectionInfo;
import com.rensazo.cloud.cam.network.request.CameraAddRequest;
import com.rensazo.cloud.cam.network.request.WebLoginChainRequest;
import com.rensazo.cloud.cam.stubs.CloudServer;
import com.rensazo.cloud.cam.stubs.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudServer cloud = CloudServer.shared();
    private final Phone phone = Phone.boot();
    /**
     * Written by the request listeners on whatever thread delivers them and read by the polling
     * lambda. It is a field because a lambda can't assign a local.
     */
    private Object result;

    @After
    public void off() {
        phone.shutdown();
    }

    /** Runs the sign-in chain and returns what reached a listener: the ConnectionInfo or the error. */
    private Object signIn(String email, String password) {
        // Cleared first, because the wait stops at the first non-null value and would otherwise
        // end on the previous sign-in's result.
        result = null;
        new WebLoginChainRequest(app, email, password, info -> result = info, error -> result = error).execute();
        assertTrue(phone.waitUntil(() -> result != null, 5000));
        return result;
    }

    /**
     * A successful sign-in here would make the cast throw ClassCastException, failing the test.
     */
    private String signInError() {
        return ((VolleyError) signIn("camera@example.com", "secret")).getMessage();
    }

    @Test
    public void malformedCloudRepliesReachTheErrorListenerWithTheChainsMessage() throws Exception {
        // The shared cloud fails its next authorize call, and the chain must hand a VolleyError to
        // the error listener.
        cloud.failNext("authorize");
        assertTrue(signIn("camera@example.com", "secret") instanceof VolleyError);

        // A cloud whose replies the test writes; its region and node hosts are itself.
        Map<String, String> replies = new ConcurrentHashMap<>();
        // Port 0 lets the system choose a free port; the real port is read back only after
        // binding.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + bad.getAddress().getPort();
        bad.createContext("/", exchange -> {
            // The path without its leading slash is the map key, e.g. "/region/find" gives
            // "region/find". HOST in a reply becomes this server's own host:port, so region and
            // node addresses both lead back here. Every path the chain requests must have an entry
            // before it is called.
            byte[] body = replies.get(exchange.getRequestURI().getPath().substring(1))
                    .replace("HOST", host).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        bad.start();
        try {
            // commit writes synchronously, so the address is stored before the sign-in that reads
            // it starts.
            app.getSharedPreferences(Connection.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(Connection.PREFERENCE_CLOUD_SERVER, "http://" + host).commit();
            // Each put replaces the reply for that path. The last good region/find reply therefore
            // stays in place while the later steps are tested.
            replies.put("region/find", "{\"success\":1}");
            assertEquals("Region request: no homes array in response", signInError());
            replies.put("region/find", "{\"success\":1,\"homes\":[]}");
            assertEquals("Region request: empty homes array", signInError());
            replies.put("region/find", "{\"success\":1,\"homes\":[{\"region\":\"\"}]}");
            assertEquals("Region request: empty region field", signInError());

            replies.put("region/find", "{\"success\":1,\"homes\":[{\"region\":\"HOST\"}]}");
            replies.put("node/find", "{\"success\":0,\"description\":\"Node is down\"}");
            assertEquals("Node find request failed: Node is down", signInError());
            // A home with is_primary false is reported as malformed by the node step.
            replies.put("node/find", "{\"success\":1,\"homes\":[{\"node\":\"HOST\",\"account\":\"a\",\"is_primary\":false}]}");
            assertEquals("Node find: malfomed json in response", signInError());

            replies.put("node/find", "{\"success\":1,\"homes\":[{\"node\":\"HOST\",\"account\":\"a\",\"is_primary\":true}]}");
            // An authorize reply without a sid is refused, while one carrying sid s1 yields a
            // ConnectionInfo holding s1.
            replies.put("authorize", "{\"success\":1,\"account_name\":\"a\"}");
            assertEquals("Authentication failed: auth info wasn't fetched", signInError());
            replies.put("authorize", "{\"success\":1,\"sid\":\"s1\"}");
            assertEquals("s1", ((ConnectionInfo) signIn("camera@example.com", "secret")).getSid());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void cameraIsSearchedThenAddedOnceAndOnlyForASignedInUser() {
        Connection connection = Connection.getInstance(app);
        int searches = cloud.requests("camera/search");
        // A one-element array acts as a holder that the listener lambdas can write to.
        Object[] answer = new Object[1];
        CameraAddRequest add = new CameraAddRequest(app, response -> answer[0] = response, error -> answer[0] = error);
        add.execute();
        // A fixed wait, not a poll, gives any stray camera/search request time to reach the cloud
        // before the count is compared. Without a session the add must fail without searching.
        phone.waitFor(500);
        assertTrue(answer[0] instanceof VolleyError);
        assertEquals(searches, cloud.requests("camera/search"));
        answer[0] = null;

        connection.setConnectionInfo((ConnectionInfo) signIn("camera@example.com", "secret"));
        cloud.failNext("camera/add");
        // The same request object is reused: a forced failure first, then SUCCESS, then
        // ALREADY_ADDED once the camera is bound.
        add.execute();
        assertTrue(phone.waitUntil(() -> answer[0] != null, 5000));
        assertTrue(answer[0] instanceof VolleyError);
        for (CameraAddRequest.CloudCameraResponse expected : new CameraAddRequest.CloudCameraResponse[]{
                CameraAddRequest.CloudCameraResponse.SUCCESS, CameraAddRequest.CloudCameraResponse.ALREADY_ADDED}) {
            answer[0] = null;
            add.execute();
            assertTrue(phone.waitUntil(() -> answer[0] != null, 5000));
            assertEquals(expected, answer[0]);
        }
        assertTrue(cloud.isBound(connection.getID()));
    }
}
