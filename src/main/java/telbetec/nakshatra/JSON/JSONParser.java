/*
 * Sends one HTTP request with form-encoded parameters and parses the answer as a JSON object. The
 * parameters go into the query string for GET and into the request body for any other method. A
 * result comes back only for status 200 with a JSON object body. Failures never throw: the method
 * returns null and leaves a reason in the static resResult. Every call overwrites resResult, so a
 * caller must read it right after its own call.
 */
package telbetec.nakshatra.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Outcome of the last request: "success" when a JSON object came back, "nofilefound" for a
     * 404, "timeout" when the server cannot be reached, "slow" when it does not answer within the
     * read time-out, "error" for anything else.
     */
    public static String resResult;

    /**
     * Used for both the connect and the read time-out. The tests delay the answer by 11000 ms to
     * go past it.
     */
    static final int TIMEOUT_MS = 10000;

    /** Sends the params form-encoded with the given method; returns the answer's object or null. */
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // Keys and values are URL-encoded as UTF-8 and the pairs are joined by '&', so {q="a
            // b&c"} gives "q=a+b%26c". An empty map gives an empty query. A null key or value
            // makes encode throw, and that ends below as "error".
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // Only the exact string "GET" puts the parameters in the URL; any other method sends
            // them as the body.
            boolean get = "GET".equals(method);
            if (get && query.length() > 0) {
                url += "?" + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            try {
                // A refused connection, or a connect time-out (a SocketTimeoutException is an
                // IOException), is caught here and reported as "timeout", not "slow" or "error".
                conn.connect();
            } catch (IOException e) {
                resResult = "timeout";
                return null;
            }
            if (!get) {
                // The body is written after connect and before getResponseCode. Even an empty
                // query is sent, as an empty body.
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                resResult = "nofilefound";
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                resResult = "error";
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // readLine strips line ends, so they are put back as '\n'. JSONObject ignores that
            // whitespace.
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line).append('\n');
            }
            reader.close();
            // A body that is valid JSON but not an object, such as "[1]", throws JSONException and
            // ends as "error".
            JSONObject object = new JSONObject(body.toString());
            resResult = "success";
            return object;
        } catch (SocketTimeoutException e) {
            resResult = "slow";
        } catch (IOException | JSONException | RuntimeException e) {
            resResult = "error";
        } finally {
            // Runs on every path, the early returns included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
