// A stand-in for the two outside person registries that the service calls, not the real servers:
// the Xarani API (POST /service/token/ and GET /service/person/?id_number=ID with a bearer token)
// and the direct verification endpoint (GET /direct/ID). Every answer is read from a persons file.
// Run from the project's root: java stubs/RegistryStub.java [port] [username] [password]
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RegistryStub {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String username = args.length > 1 ? args[1] : "backend";
        String password = args.length > 2 ? args[2] : "changeit";
        HttpServer server = start(port, username, password, Path.of("stubs/persons.csv"));
        System.out.println("Registry stand-in listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String username, String password, Path personsFile) throws IOException {
        Map<String, Map<String, String>> persons = readPersons(personsFile);
        Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

        server.createContext("/service/token/", exchange -> {
            Map<String, String> login = new HashMap<>();
            Matcher field = JSON_FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (field.find()) {
                login.put(field.group(1), field.group(2));
            }
            if (!username.equals(login.get("username")) || !password.equals(login.get("password"))) {
                send(exchange, 401, null);
                return;
            }
            Map<String, String> tokens = new LinkedHashMap<>();
            tokens.put("access", UUID.randomUUID().toString());
            tokens.put("refresh", UUID.randomUUID().toString());
            issuedTokens.add(tokens.get("access"));
            send(exchange, 200, tokens);
        });

        server.createContext("/service/person/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !issuedTokens.contains(authorization.substring("Bearer ".length()))) {
                send(exchange, 401, null);
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            String idNumber = query != null && query.startsWith("id_number=") ? query.substring("id_number=".length()) : "";
            Map<String, String> person = persons.get(idNumber);
            if (person == null) {
                send(exchange, 200, null);
                return;
            }
            // The Xarani API names its fields like the file's columns, with a lower-case first letter.
            Map<String, String> body = new LinkedHashMap<>();
            person.forEach((column, value) -> body.put(Character.toLowerCase(column.charAt(0)) + column.substring(1), value));
            send(exchange, 200, body);
        });

        server.createContext("/direct/", exchange ->
                send(exchange, 200, persons.get(exchange.getRequestURI().getPath().substring("/direct/".length()))));

        server.start();
        return server;
    }

    /** Reads a CSV file whose header names the columns; each person is keyed by PersonNo. */
    private static Map<String, Map<String, String>> readPersons(Path personsFile) throws IOException {
        List<String> lines = Files.readAllLines(personsFile, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",");
        Map<String, Map<String, String>> persons = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split(",", -1);
            Map<String, String> person = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                person.put(header[i], i < values.length ? values[i] : "");
            }
            persons.put(person.get("PersonNo"), person);
        }
        return persons;
    }

    /** Sends the fields as a flat JSON object, or no body at all when there are none. */
    private static void send(HttpExchange exchange, int status, Map<String, String> fields) throws IOException {
        if (fields == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        StringBuilder json = new StringBuilder("{");
        fields.forEach((name, value) -> json.append(json.length() > 1 ? "," : "")
                .append('"').append(name).append("\":\"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
