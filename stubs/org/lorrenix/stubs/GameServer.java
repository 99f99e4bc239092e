package org.lorrenix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the game's server, which is not rebuilt here: a small HTTP server on this machine
 * that answers the app's requests from data it keeps in memory. Users register with it and are
 * found by their add code or login code (the real server sends these codes elsewhere; this one
 * prints them), games and log entries are stored as sent, and the words of stored games come back
 * as the words shown to a user.
 */
public class GameServer {
    public static final int PORT = 18524;

    private static final Random RANDOM = new SecureRandom();

    private final HttpServer server;
    private final List<StoredUser> users = new ArrayList<>();
    private final List<JsonObject> games = new ArrayList<>();
    private final List<JsonObject> userLogEntries = new ArrayList<>();

    /** A registered user as the server keeps it. */
    public static final class StoredUser {
        public String uid;
        public String firstName;
        public String lastName;
        public String nickname;
        public String shortName;
        public String mandate;
        public String secret;
        public String authenticateSecret;

        private JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("uid", uid);
            json.addProperty("firstName", firstName);
            json.addProperty("lastName", lastName);
            json.addProperty("nickname", nickname);
            json.addProperty("shortName", shortName);
            json.addProperty("mandate", mandate);
            return json;
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in for the game's server on " + server.getUrl());
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized StoredUser findUser(String nickname) {
        for (StoredUser user : users) {
            if (user.nickname.equals(nickname)) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> getGames() {
        return new ArrayList<>(games);
    }

    public synchronized List<JsonObject> getUserLogEntries() {
        return new ArrayList<>(userLogEntries);
    }

    /** Stores a game as the app uploads it: the JSON of an InteropGame. */
    public synchronized void addGame(String interopGameJson) {
        games.add(new Gson().fromJson(interopGameJson, JsonObject.class));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !"Hat24".equals(exchange.getRequestHeaders().getFirst("X-Application"))) {
            answer = error("errorRequest", "Неизвестный запрос");
        } else {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                answer = answer(path.substring("/data/".length()) + "/" + form.get("action"), form);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private JsonObject answer(String call, Map<String, String> form) {
        switch (call) {
            case "user/add":
                return addUser(form);
            case "user/findBySecret":
                return userAnswer(findUser(user -> user.secret.equals(form.get("secret"))), "errorSecret", "Неверный код игрока");
            case "user/findByAuthenticateSecret":
                return userAnswer(findUser(user -> user.authenticateSecret.equals(form.get("authenticateSecret"))), "errorAuthenticateSecret", "Неверный код для входа");
            case "user/findUsers":
                return findUsers(form.get("uids").split(","), form.get("mandates").split(","));
            case "user/findAddedGlobals":
                return findAddedGlobals(form.get("uid"), form.get("mandate"));
            case "game/add":
                addGame(form.get("interopGameJson"));
                return success();
            case "userLogEntry/add":
                userLogEntries.add(new Gson().fromJson(form.get("interopUserLogEntryJson"), JsonObject.class));
                return success();
            case "attempt/findByUserUids":
                return findByUserUids(form.get("userUids"));
            default:
                return error("errorRequest", "Неизвестный запрос");
        }
    }

    private JsonObject addUser(Map<String, String> form) {
        JsonObject errors = new JsonObject();
        String[][] fields = {{"firstName", "Укажите имя"}, {"lastName", "Укажите фамилию"}, {"nickname", "Укажите ник"}, {"email", "Укажите email"}};
        for (String[] field : fields) {
            String value = form.get(field[0]);
            if (value == null || value.trim().isEmpty()) {
                errors.addProperty("error" + Character.toUpperCase(field[0].charAt(0)) + field[0].substring(1), field[1]);
            }
        }
        if (!errors.has("errorNickname") && findUser(form.get("nickname").trim()) != null) {
            errors.addProperty("errorNickname", "Ник уже используется");
        }
        if (errors.size() > 0) {
            return errors;
        }
        StoredUser user = new StoredUser();
        user.uid = newToken();
        user.firstName = form.get("firstName").trim();
        user.lastName = form.get("lastName").trim();
        user.nickname = form.get("nickname").trim();
        user.shortName = user.firstName;
        user.mandate = newToken();
        user.secret = newCode();
        user.authenticateSecret = newCode();
        users.add(user);
        System.out.println("Stand-in server: @" + user.nickname + " is added by code " + user.secret + " and logs in by code " + user.authenticateSecret);
        return success();
    }

    private StoredUser findUser(java.util.function.Predicate<StoredUser> condition) {
        for (StoredUser user : users) {
            if (condition.test(user)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject userAnswer(StoredUser user, String errorKey, String errorMessage) {
        if (user == null) {
            return error(errorKey, errorMessage);
        }
        JsonObject answer = success();
        answer.add("user", user.toJson());
        return answer;
    }

    private JsonObject findUsers(String[] uids, String[] mandates) {
        JsonArray found = new JsonArray();
        for (int i = 0; i < uids.length && i < mandates.length; i++) {
            String uid = uids[i], mandate = mandates[i];
            StoredUser user = findUser(stored -> stored.uid.equals(uid) && stored.mandate.equals(mandate));
            if (user != null) {
                found.add(user.toJson());
            }
        }
        JsonObject answer = success();
        answer.add("users", found);
        return answer;
    }

    private JsonObject findAddedGlobals(String uid, String mandate) {
        StoredUser owner = findUser(stored -> stored.uid.equals(uid) && stored.mandate.equals(mandate));
        if (owner == null) {
            return error("errorUser", "Пользователь не найден");
        }
        JsonArray others = new JsonArray();
        for (StoredUser user : users) {
            if (user != owner) {
                others.add(user.toJson());
            }
        }
        JsonObject answer = success();
        answer.add("users", others);
        return answer;
    }

    /**
     * For each "uid" or "uid:yyyy-MM-dd", the words of the stored games' moves that the user
     * explained or guessed, grouped by the game's date, from games of the given date on: the app
     * merges the words of a date that it holds already.
     */
    private JsonObject findByUserUids(String userUids) {
        JsonObject result = new JsonObject();
        for (String item : userUids.split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            String uid = item.contains(":") ? item.substring(0, item.indexOf(':')) : item;
            String since = item.contains(":") ? item.substring(item.indexOf(':') + 1) : "";
            Map<String, Set<String>> wordsByDate = new TreeMap<>();
            for (JsonObject game : games) {
                String date = game.get("creationClientTimeString").getAsString().substring(0, 10);
                if (date.compareTo(since) < 0 || !game.has("moves")) {
                    continue;
                }
                for (JsonElement move : game.getAsJsonArray("moves")) {
                    JsonObject moveJson = move.getAsJsonObject();
                    if (!uid.equals(playerUid(moveJson, "explainingPlayer")) && !uid.equals(playerUid(moveJson, "guessingPlayer"))) {
                        continue;
                    }
                    for (JsonElement attempt : moveJson.getAsJsonArray("attempts")) {
                        String word = attempt.getAsJsonObject().get("word").getAsString();
                        if (!word.isEmpty()) {
                            wordsByDate.computeIfAbsent(date, key -> new TreeSet<>()).add(word);
                        }
                    }
                }
            }
            JsonObject shows = new JsonObject();
            wordsByDate.forEach((date, words) -> shows.addProperty(date, String.join(";", words)));
            result.add(uid, shows);
        }
        JsonObject answer = success();
        answer.add("result", result);
        return answer;
    }

    private static String playerUid(JsonObject move, String player) {
        JsonElement uid = move.has(player) ? move.getAsJsonObject(player).get("userUid") : null;
        return uid == null || uid.isJsonNull() ? null : uid.getAsString();
    }

    private String newCode() {
        while (true) {
            String code = Integer.toString(1000000 + RANDOM.nextInt(9000000));
            if (findUser(user -> code.equals(user.secret) || code.equals(user.authenticateSecret)) == null) {
                return code;
            }
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject error(String key, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, message);
        return answer;
    }
}
