// Stand-in for a TORO Integrate server (the real one is not available here): serves the small REST API
// that the Integrate Service Manager view uses, from services and instances held in memory.
// Usage: java stubs/IntegrateServer.java PORT SEED_FILE
// The seed file has one line per instance: "service type instanceId"; every instance starts "Running".
//   GET  /                           200 (connection check)
//   GET  /services                   [{"name":..,"type":..}, ...]
//   GET  /services/{name}/instances  [{"id":..,"status":..}, ...]
//   POST /services/{name}/terminate  every instance of the service becomes "Terminated"
//   POST /instances/{id}/terminate   that instance becomes "Terminated"
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class IntegrateServer {

    private static final Map<String, String> types = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> statuses = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                types.put(fields[0], fields[1]);
                statuses.computeIfAbsent(fields[0], name -> new LinkedHashMap<>()).put(fields[2], "Running");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", IntegrateServer::handle);
        server.start();
        System.out.println("Integrate stand-in on http://localhost:" + args[0] + " with " + types.keySet());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String[] path = request.split("/");
        String body = null;

        if (request.equals("GET ")) {
            body = "{}";
        } else if (request.equals("GET /services")) {
            body = types.entrySet().stream()
                    .map(service -> "{\"name\":\"" + service.getKey() + "\",\"type\":\"" + service.getValue() + "\"}")
                    .collect(Collectors.joining(",", "[", "]"));
        } else if (path.length == 4 && request.startsWith("GET /services/") && path[3].equals("instances")
                && statuses.containsKey(path[2])) {
            body = statuses.get(path[2]).entrySet().stream()
                    .map(instance -> "{\"id\":\"" + instance.getKey() + "\",\"status\":\"" + instance.getValue() + "\"}")
                    .collect(Collectors.joining(",", "[", "]"));
        } else if (path.length == 4 && request.startsWith("POST /services/") && path[3].equals("terminate")
                && statuses.containsKey(path[2])) {
            statuses.get(path[2]).replaceAll((id, status) -> "Terminated");
            body = "{}";
        } else if (path.length == 4 && request.startsWith("POST /instances/") && path[3].equals("terminate")) {
            for (Map<String, String> instances : statuses.values()) {
                if (instances.replace(path[2], "Terminated") != null) {
                    body = "{}";
                }
            }
        }

        byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
