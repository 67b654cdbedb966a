/*
 * Stand-in for an SMS gateway, for trying the library on one machine: it sends no SMS. Each POST
 * to /sms with the form fields mobiles (comma-separated) and content prints one line per number
 * and answers 200. Run as: java stubs/SmsGateway.java [port] (default 8090, on 127.0.0.1).
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms", SmsGateway::handle);
        server.start();
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + port + "/sms");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        for (String mobile : form.getOrDefault("mobiles", "").split(",")) {
            System.out.println("SMS to " + mobile + ": " + form.get("content"));
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
