// Stand-in for the real weather server, which can't be had here: answers GET /weather with the
// weather in a plain-text file, read anew on each request, as JSON in WeatherSetModel's shape.
// Run on its own: java stubs/weatherserver/WeatherServer.java PORT FILE
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, file));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path file) throws IOException {
        String body;
        int status = 200;
        if (!exchange.getRequestURI().getPath().equals("/weather")) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        } else {
            try {
                body = toJson(Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                status = 500;
                body = "{\"error\":\"weather file unreadable\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Line 1: city; line 2: icon, °C, description; then one line a day, today first: icon, max °C, min °C.
     */
    static String toJson(List<String> lines) {
        String[] now = lines.get(1).split(",", 3);
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"weatherModel\":{\"city\":\"%s\",\"weatherDesc\":\"%s\",\"weatherIconID\":%d,"
                        + "\"currentTemp\":%s,\"currentTempFah\":%s},\"dailyModel\":{\"weathers\":[",
                escape(lines.get(0).trim()), escape(now[2].trim()), Integer.parseInt(now[0].trim()),
                celsius(now[1]), fahrenheit(now[1])));
        LocalDate today = LocalDate.now();
        int day = 0;
        for (String line : lines.subList(2, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",");
            json.append(day == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"weatherIconID\":%d,\"tempMax\":%s,\"tempMin\":%s,\"tempMaxFah\":%s,\"tempMinFah\":%s}",
                    today.plusDays(day).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
                    Integer.parseInt(f[0].trim()), celsius(f[1]), celsius(f[2]), fahrenheit(f[1]), fahrenheit(f[2])));
            day++;
        }
        return json.append("]}}").toString();
    }

    private static String celsius(String value) {
        return Double.toString(Double.parseDouble(value.trim()));
    }

    private static String fahrenheit(String celsius) {
        return Double.toString(Double.parseDouble(celsius.trim()) * 9 / 5 + 32);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
