/*
 * Runs HttpExecutor against a local HttpServer whose URL path picks the response status, and
 * checks what each request sent and which callback it got. The root handler records every request
 * into seen and answers with the status named by its path. /slow holds its body back until the
 * test counts down slowAnswer. A fresh server is started before each test and stopped after it,
 * and base points at it. Each dispatch reports through its own queue, so a test can wait for that
 * one callback alone.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.Callback;
import com.lorredex.push.PushTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpExecutorTest extends PushTestBase {
    private HttpServer server;
    private String base;
    /** What the server saw of each request: method, query, body and the X-Key header. */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * slowAsked opens once /slow has sent its headers, and slowAnswer lets /slow write its body.
     * Both start at 1, so each serves a single request per test.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1), slowAnswer = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; the real port is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst("X-Key"));
            // The path after the slash is the status, so /200 answers 200; a path that is not a
            // number makes parseInt throw inside the handler.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // A 404 gets no body, sent with length -1. Any other status gets a two-line JSON body,
            // which the tests expect back without its newlines.
            byte[] answer = (status == 404 ? "" : "{\n\"ok\":" + status + "\n}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        // /slow sends status 200, then its body only once the test lets it.
        server.createContext("/slow", exchange -> {
            // Length 0 means a chunked body of unknown length, so the client sees status 200
            // before any content arrives.
            exchange.sendResponseHeaders(200, 0);
            slowAsked.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                slowAnswer.await(10, TimeUnit.SECONDS);
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // The pool lets other requests be served while /slow waits on its latch. With no executor
        // set, the server would handle every exchange on its single dispatcher thread, and /slow
        // would stall the rest.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** "ok <body>" or "failed <throwable>", once the worker has called back. */
    private static String send(HttpMethod method, String payload, String url) throws InterruptedException {
        return answer(start(new HttpExecutor(), method, payload, "k1", url));
    }

    /**
     * Dispatches one request and returns the queue its callback fills with "ok <body>" or "failed
     * <throwable>". The X-Key header goes in a HashMap copy, since Map.of alone is immutable.
     */
    private static BlockingQueue<String> start(HttpExecutor executor, HttpMethod method, String payload, String key, String url) {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        executor.dispatch(method, payload, new HashMap<>(Map.of("X-Key", key)), url, new Callback<String>() {
            public void onSuccess(String body) {
                result.add("ok " + body);
            }

            public void onFailure(Throwable t) {
                result.add("failed " + t);
            }
        });
        return result;
    }

    private static String answer(BlockingQueue<String> result) throws InterruptedException {
        // Waits at most 10 seconds, so a callback that never comes fails the test instead of
        // hanging it.
        String r = result.poll(10, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no callback");
        return r;
    }

    @Test
    public void getSendsThePayloadAsQuery() throws Exception {
        assertEquals("ok {\"ok\":200}", send(HttpMethod.GET, "{\"a\":\"x y\"}", base + "200"));
        // The JSON fields become a form-encoded query, with the space sent as +. The body stays
        // empty, hence the two spaces before the key.
        assertEquals("GET a=x+y  k1", seen.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void postPutAndDeleteSendThePayloadAsBody() throws Exception {
        for (HttpMethod method : new HttpMethod[] {HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE}) {
            assertEquals(method + " answered", "ok {\"ok\":200}", send(method, "{\"a\":\"José\"}", base + "200"));
            // getRawQuery gives null, so the payload went only in the body, and the é survived the
            // UTF-8 round trip.
            assertEquals(method + " null {\"a\":\"José\"} k1", seen.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void anythingButStatus200Fails() throws Exception {
        // The callback's throwable prints as null, both for a status other than 200 and for a
        // connection that cannot be made.
        assertEquals("failed null", send(HttpMethod.GET, "{}", base + "201"));
        assertEquals("failed null", send(HttpMethod.POST, "{}", base + "500"));
        assertEquals("failed null", send(HttpMethod.PUT, "{}", base + "404"));
        int closed;
        // The socket closes on leaving the block, so its port most likely has no listener when the
        // DELETE is sent.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertEquals("failed null", send(HttpMethod.DELETE, "{}", "http://127.0.0.1:" + closed + "/200"));
    }

    @Test
    public void requestsOnOneExecutorKeepTheirOwnStatusAndHeaders() throws Exception {
        HttpExecutor executor = new HttpExecutor();
        // The slow GET keeps its connection open. Once its headers are out, a 500 on the same
        // executor must still fail on its own, and the slow request must then succeed.
        BlockingQueue<String> slow = start(executor, HttpMethod.GET, "{}", "k0", base + "slow");
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        assertEquals("failed null", answer(start(executor, HttpMethod.POST, "{}", "k0", base + "500")));
        slowAnswer.countDown();
        assertEquals("ok {}", answer(slow));

        // Drops the 500 request's record, so only the 20 requests below are read back.
        seen.clear();
        List<BlockingQueue<String>> results = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            results.add(start(executor, HttpMethod.POST, String.valueOf(i), "k" + i, base + "200"));
        for (BlockingQueue<String> result : results) answer(result);
        for (int i = 0; i < 20; i++) {
            String[] request = seen.poll(1, TimeUnit.SECONDS).split(" "); // POST null <i> k<i>
            // A header sent with another request's body would break this match.
            assertEquals("k" + request[2], request[3]);
        }
    }
}
