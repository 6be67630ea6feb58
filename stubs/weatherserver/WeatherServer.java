/*
 * Stand-in for the OpenWeatherMap weather server, for runs and tests on this machine only.
 * It answers the current-weather call (GET .../weather?lat=..&lon=..&units=..&appid=..) in the
 * real JSON shape, from the conditions in a text file that it reads anew for each call: a
 * condition id and a temperature in degrees Celsius, e.g. "800 22". The temperature is converted
 * to the units asked: standard (Kelvin, the default), metric (Celsius) or imperial (Fahrenheit).
 * A file it can't read or parse gives an HTTP 500.
 *
 * Start: java stubs/weatherserver/WeatherServer.java CONDITIONS_FILE PORT
 */
package weatherserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    public static HttpServer start(Path conditions, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String body;
            try {
                String[] fields = Files.readString(conditions).trim().split("\\s+");
                int id = Integer.parseInt(fields[0]);
                double celsius = Double.parseDouble(fields[1]);
                body = answer(id, convert(celsius, query.getOrDefault("units", "standard")),
                        query.getOrDefault("lat", "0"), query.getOrDefault("lon", "0"));
            } catch (IOException | RuntimeException e) {
                status = 500;
                body = "{\"cod\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static double convert(double celsius, String units) {
        switch (units) {
            case "imperial":
                return celsius * 9 / 5 + 32;
            case "metric":
                return celsius;
            default:
                return celsius + 273.15;
        }
    }

    private static String answer(int id, double temp, String lat, String lon) {
        String main;
        switch (id / 100) {
            case 2: main = "Thunderstorm"; break;
            case 3: main = "Drizzle"; break;
            case 5: main = "Rain"; break;
            case 6: main = "Snow"; break;
            case 7: main = "Atmosphere"; break;
            default: main = id == 800 ? "Clear" : "Clouds";
        }
        return String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"01d\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f},"
                        + "\"dt\":%d,\"name\":\"\",\"cod\":200}",
                lon, lat, id, main, main.toLowerCase(Locale.ROOT), temp, temp, temp, temp,
                System.currentTimeMillis() / 1000);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("weather stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather");
    }
}
