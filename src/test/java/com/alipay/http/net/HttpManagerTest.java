/*
 * Exercises the HTTP layer on its own. HttpManager runs an HttpRequest against the stub server and
 * reports status and body, and HttpRequest equality depends on its params. HttpDateParser reads
 * three date formats, ServiceCreator turns interface calls into posted requests, and
 * LimitedRedirectHandler caps how many redirects it follows. The stub server is started once for
 * the class before any test runs.
 */
package com.alipay.http.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(ApacheHttpRunner.class)
public class HttpManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureRunning();
    }

    @Test
    public void executeReadsStatusAndBody() throws Exception {
        HttpResult result = (HttpResult) HttpManager.getInstance(RuntimeEnvironment.getApplication())
                .execute(new HttpRequest("https://api.example/api.php?flag=cp01")).get();
        assertEquals(200, result.getStatusCode());
        assertTrue(new String(result.getData(), StandardCharsets.UTF_8).contains("\"market\":\"baidu\""));

        // A 404 still comes back as an HttpResult that carries the status, rather than as a
        // failure from get().
        HttpResult missing = (HttpResult) HttpManager.getInstance(RuntimeEnvironment.getApplication())
                .execute(new HttpRequest("http://news.example/no/such/page")).get();
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void requestsOfOtherIdsDiffer() {
        HttpRequest first = new HttpRequest("https://api.example/api.php?flag=cp01");
        HttpRequest second = new HttpRequest("https://api.example/api.php?flag=cp01");
        first.addParam("id", "1");
        second.addParam("id", "2");
        assertFalse(first.equals(second));
        // Once second also has id 1, the two must be equal with equal hashes, even though second
        // was given id 2 first.
        second.addParam("id", "1");
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(first, second);
    }

    @Test
    public void parsesEachDateFormatAndRefusesOthers() {
        // All three strings name the same instant, so each accepted format must yield the same
        // millisecond count.
        long expected = 784111777000L; // 1994-11-06 08:49:37 UTC
        assertEquals(expected, HttpDateParser.parse("Sun, 06 Nov 1994 08:49:37 GMT"));
        assertEquals(expected, HttpDateParser.parse("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(expected, HttpDateParser.parse("Sun Nov  6 08:49:37 1994"));
        assertEquals(2145948577000L, HttpDateParser.parse("Tue, 06 Nov 2040 08:49:37 GMT")); // 2038-01-01 08:49:37
        // Text in none of the formats must throw IllegalArgumentException, and reaching fail()
        // means it was accepted.
        try {
            HttpDateParser.parse("yesterday");
            fail();
        } catch (IllegalArgumentException expectedFailure) {
        }
    }

    public interface Greeter {
        List<String> greet(String name, int times);
    }

    @Test
    public void serviceProxyPostsTheCallAndReadsTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL. The
        // handler answers with a JSON list of the Operation-Type header and the raw request body.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/rpc", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> answer = new ArrayList<>();
            answer.add(exchange.getRequestHeaders().getFirst("Operation-Type"));
            answer.add(body);
            byte[] bytes = new com.google.gson.Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/rpc";
            Greeter greeter = new ServiceCreator(RuntimeEnvironment.getApplication()).create(Greeter.class, new RequestSpec(url, false));
            List<String> answer = greeter.greet("li", 2);
            // The proxy is expected to send the method name as the operation type and the
            // arguments as a JSON array, then decode the echoed list into the declared
            // List<String> return type.
            assertEquals("greet", answer.get(0));
            assertEquals("[\"li\",2]", answer.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            echo.stop(0);
        }
    }

    @Test
    public void postRedirectsAreFollowedOnlyOnTheFirstFourCalls() {
        LimitedRedirectHandler handler = new LimitedRedirectHandler(new HttpConfig());
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new BasicHttpRequest("POST", "/"));
        BasicHttpResponse found = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
        // The same handler and context are reused, so the count of followed POST redirects builds
        // up: four 302s are followed and the fifth is refused.
        for (int i = 0; i < 4; i++) {
            assertTrue(handler.isRedirectRequested(found, context));
        }
        assertFalse(handler.isRedirectRequested(found, context));
    }
}
