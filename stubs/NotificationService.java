/*
 * Stand-in for the app's web service (appservices.asmx at StaticValues.url), which cannot be had
 * here. Run with: java stubs/NotificationService.java stubs/notifications.json 8080
 *
 * POST /appservices.asmx/GetNotificationList answers from the file's JSON array of notifications,
 * read anew on each request: {"StartElement":{"Notification": item or [items]}}, or
 * {"StartElement":{"value":"No Notifications"}} when the array is empty. Any other GET path is
 * served as a file from the folder of that file, so an ImageURL can point here.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NotificationService {

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path served = file.getParent().resolve(path.substring(1));
            int status = 200;
            byte[] answer;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/appservices.asmx/GetNotificationList")) {
                List<String> items = items(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                String content = items.isEmpty() ? "\"value\":\"No Notifications\""
                        : "\"Notification\":" + (items.size() == 1 ? items.get(0) : "[" + String.join(",", items) + "]");
                answer = ("{\"StartElement\":{" + content + "}}").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("GET") && Files.isRegularFile(served)) {
                answer = Files.readAllBytes(served);
            } else {
                status = 404;
                answer = "Not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Serving " + file + " on http://127.0.0.1:" + port + "/appservices.asmx");
    }

    /** The text of each element of a JSON array. */
    static List<String> items(String array) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) {
                    start = i;
                }
            } else if ((c == '}' || c == ']') && --depth == 1) {
                items.add(array.substring(start, i + 1));
            }
        }
        return items;
    }
}
