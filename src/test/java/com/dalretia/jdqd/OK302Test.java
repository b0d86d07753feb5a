/*
 * Sends OK302 requests to a local HttpServer that answers every path with two Set-Cookie headers
 * and the text body, except /moved, which answers 302 with a Location. The app's server setting
 * points at that server for each test and is cleared afterwards. Each OK302 hands its result to
 * the results queue, which request polls. The text helpers are run on another thread with a time
 * limit, so that a replacement that loops forever fails the test instead of hanging it.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalretia.jdqd.net.NetUtil;
import com.dalretia.jdqd.task.OK302;
import com.dalretia.jdqd.task.OK302Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The request layer and text rules the account job's requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class OK302Test {
    private final BlockingQueue<Oknet> results = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "pt_key=k1; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "pt_pin=p1; Domain=.jd.com");
            boolean moved = ex.getRequestURI().getPath().equals("/moved");
            if (moved) ex.getResponseHeaders().add("Location", "/login");
            byte[] out = "body".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(moved ? 302 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.setProperty(NetUtil.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(NetUtil.SERVER);
    }

    private Oknet request(String path, String method) throws InterruptedException {
        // Constructing OK302 starts the request, and the result arrives only through results::add;
        // a null poll after ten seconds fails the test.
        new OK302(7, "https://m.jd.com" + path, "a=1".getBytes(StandardCharsets.UTF_8), new String[]{"Referer"},
                new String[]{"https://m.jd.com/"}, "utf-8", 0, results::add, method, false, new int[0]);
        Oknet result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    @Test
    public void getAnswersTheRedirectTargetPostTheCookiePairsAndAFailureItsTask() throws Exception {
        Oknet moved = request("/moved", "GET");
        assertEquals(302, moved.getCode());
        // For a 302 the result is the Location header, not the body.
        assertEquals("/login", moved.getResult());
        // The Path, HttpOnly and Domain attributes are dropped and the name=value pairs joined,
        // each ending in ';'.
        assertEquals("pt_key=k1;pt_pin=p1;", moved.getCookie());

        Oknet posted = request("/post", "POST");
        assertEquals("body", posted.getResult());
        assertEquals("pt_key=k1;pt_pin=p1;", posted.getCookie());

        // With the server stopped the connection fails, yet a result still arrives, carrying id 7
        // and a callback.
        server.stop(0);
        Oknet failed = request("/gone", "GET");
        assertEquals(7, failed.getId());
        assertNotNull(failed.getCallback());
    }

    /** The replacement, or a timeout where it never ends. */
    private static String replaced(Supplier<String> replace) throws Exception {
        // Waits at most five seconds, so a replacement that never ends fails with
        // TimeoutException.
        return CompletableFuture.supplyAsync(replace).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void replaceTakesTheTextAsItIsAndGoesOnAfterWhatItPutIn() throws Exception {
        // Scanning resumes after the inserted text, so aXbX becomes aXXbXX instead of growing
        // forever, and an empty target leaves the text unchanged. replaceSafe keeps $1 and the
        // backslash as literal text, where String.replaceAll would read them as a group reference
        // and an escape.
        assertEquals("aXXbXX", replaced(() -> OK302Util.stringReplace("aXbX", "X", "XX")));
        assertEquals("ab", replaced(() -> OK302Util.stringReplace("ab", "", "c")));
        assertEquals("XXa", replaced(() -> OK302.stringReplace("Xa", "X", "XX")));
        assertEquals("price $1 \\n", OK302Util.replaceSafe("price a b", "a b", "$1 \\n"));
    }
}
