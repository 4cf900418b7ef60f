/*
 * Checks JSONParser against a local TestServer: how the form is encoded and where it goes for POST
 * and GET, and which resResult each kind of failure leaves. Each test gets a fresh server, which
 * is stopped afterwards.
 */
package telbetec.nakshatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import telbetec.nakshatra.JSON.JSONParser;

public class JSONParserTest {
    final TestServer server = new TestServer();
    final JSONParser parser = new JSONParser();
    final HashMap<String, String> params = new HashMap<>();

    public JSONParserTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendsTheFormWithTheMethodAndReturnsTheObject() throws Exception {
        params.put("q", "a b&c");
        server.body = "{\"a\":1}";
        assertEquals(1, parser.makeHttpRequest(server.url("/x"), "POST", params).getInt("a"));
        assertEquals("success", JSONParser.resResult);
        // lastRequest is the method, URI and body joined by spaces. So the POST carries the
        // encoded form as its body, and the GET below has it in the query with an empty body.
        assertEquals("POST /x q=a+b%26c", server.lastRequest);
        parser.makeHttpRequest(server.url("/x"), "GET", params);
        assertEquals("GET /x?q=a+b%26c ", server.lastRequest);
    }

    @Test
    public void setsResResultForEachFailure() throws Exception {
        // Binding port 0 and then closing the socket gives a local port that refuses connections,
        // which the parser reports as "timeout".
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertOutcome(404, "{}", 0, "nofilefound");
        assertOutcome(500, "{}", 0, "error");
        assertOutcome(200, "[1]", 0, "error");
        // An 11000 ms delay is past the parser's 10000 ms read time-out, so the answer comes too
        // late and the outcome is "slow".
        assertOutcome(200, "{}", 11000, "slow");
        assertNull(parser.makeHttpRequest("http://127.0.0.1:" + closed.getLocalPort(), "POST", params));
        assertEquals("timeout", JSONParser.resResult);
        // The final success shows that each call overwrites resResult rather than keeping an
        // earlier failure.
        assertOutcome(200, "{}", 0, "success");
    }

    void assertOutcome(int status, String body, long delayMs, String result) {
        server.status = status;
        server.body = body;
        server.delayMs = delayMs;
        // Only "success" may return an object; every other outcome must return null.
        assertEquals(result.equals("success"), parser.makeHttpRequest(server.url("/x"), "POST", params) != null);
        assertEquals(result, JSONParser.resResult);
    }
}
