/*
 * Stand-in for the bottle server the app posts to: a small working replacement, in memory, on
 * loopback. Every answer is JSON {code, msgCode, msg, data}; code "200" on success. The user who
 * asks is named by the "userName" header. Each user may throw and fish five bottles a day.
 * Run on its own: java bottleserver.BottleServer PORT (the port of the app's base_url setting).
 */
package bottleserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class BottleServer {
    private static final int DAILY_TIMES = 5;
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    /**
     * Bottles floating in the sea by id, so the oldest comes first.
     */
    private final TreeMap<Integer, Bottle> sea = new TreeMap<>();
    /**
     * Bottles taken out of the sea, until they are sent back or answered.
     */
    private final Map<Integer, Bottle> fished = new HashMap<>();
    private final Map<String, List<String>> replies = new HashMap<>();
    private int lastBottleId;

    public BottleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BottleServer(Integer.parseInt(args[0]));
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The replies kept for a bottle's sender.
     */
    public synchronized List<String> getReplies(String userName) {
        return new ArrayList<>(replies.getOrDefault(userName, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String userName = exchange.getRequestHeaders().getFirst("userName");
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        User user = users.computeIfAbsent(userName, name -> new User());
        if (!LocalDate.now().equals(user.day)) {
            user.day = LocalDate.now();
            user.throwsLeft = DAILY_TIMES;
            user.fishesLeft = DAILY_TIMES;
        }
        byte[] body = new Gson().toJson(answer(exchange.getRequestURI().getPath(), userName, user, request))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, String userName, User user, JsonObject request) {
        switch (path) {
            case "/updateUserLocation":
                user.country = String.format(Locale.ROOT, "%.1f", request.get("lat").getAsDouble());
                user.city = String.format(Locale.ROOT, "%.1f", request.get("lon").getAsDouble());
                return ok(null);
            case "/v3/sendBottle":
                if (user.country == null) {
                    return fail("BO1002", "no location uploaded");
                }
                if (user.throwsLeft == 0) {
                    return fail("BO1004", "no throws left today");
                }
                user.throwsLeft--;
                lastBottleId++;
                sea.put(lastBottleId, new Bottle(lastBottleId, userName, request.get("msgContent").getAsString(),
                        user.country, user.city));
                return ok(user.throwsLeft);
            case "/v2/fishingBottle":
                if (user.country == null) {
                    return fail("BO1002", "no location uploaded");
                }
                if (user.fishesLeft == 0) {
                    return fail("BO1003", "no fishes left today");
                }
                for (Bottle bottle : sea.values()) {
                    if (!bottle.sender.equals(userName)) {
                        sea.remove(bottle.id);
                        fished.put(bottle.id, bottle);
                        user.fishesLeft--;
                        return ok(bottle.toData(user.fishesLeft));
                    }
                }
                return fail("BO1001", "no bottle in the sea");
            case "/sendBack":
                return takeFished(request, bottle -> sea.put(bottle.id, bottle));
            case "/replyBottle":
                return takeFished(request, bottle -> replies.computeIfAbsent(bottle.sender, name -> new ArrayList<>())
                        .add(request.get("msgContent").getAsString()));
            case "/resetFishTimes":
                user.throwsLeft = DAILY_TIMES;
                user.fishesLeft = DAILY_TIMES;
                return ok(null);
            default:
                return fail("BO0404", "no such path: " + path);
        }
    }

    private Map<String, Object> takeFished(JsonObject request, Consumer<Bottle> then) {
        Bottle bottle = fished.remove(request.get("bottleId").getAsInt());
        if (bottle == null) {
            return fail("BO1005", "no such fished bottle");
        }
        then.accept(bottle);
        return ok(null);
    }

    private static Map<String, Object> ok(Object data) {
        return answer("200", null, "ok", data);
    }

    private static Map<String, Object> fail(String msgCode, String msg) {
        return answer("500", msgCode, msg, null);
    }

    private static Map<String, Object> answer(String code, String msgCode, String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msgCode", msgCode);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static class User {
        LocalDate day;
        int throwsLeft;
        int fishesLeft;
        /**
         * The uploaded latitude and longitude, rounded: no geocoder names a country and a city.
         */
        String country;
        String city;
    }

    private static class Bottle {
        final int id;
        final String sender;
        final String text;
        final String country;
        final String city;

        Bottle(int id, String sender, String text, String country, String city) {
            this.id = id;
            this.sender = sender;
            this.text = text;
            this.country = country;
            this.city = city;
        }

        Map<String, Object> toData(int fishTimes) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("bottleId", String.valueOf(id));
            data.put("sendUserId", sender);
            data.put("nickName", sender);
            data.put("country", country);
            data.put("city", city);
            data.put("msgContent", text);
            data.put("fishTimes", fishTimes);
            return data;
        }
    }
}
