// Stand-in for Discord: a small working replacement of the parts of its REST API v10 and gateway that
// the mod calls. Users (each with a token), guilds with their members and channels, and relationships
// come from a JSON file (stubs/discord.json); messages and DM channels are kept in memory.
// Run: DiscordServer <data.json> <rest port> <gateway port>; REST is served under /api/v10.
package stubs.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordServer extends WebSocketServer {
    private static final long DISCORD_EPOCH = 1420070400000L;
    private static final Pattern ROUTE = Pattern.compile("/api/v10/(users/@me(?:/guilds|/channels|/relationships)?|guilds/(\\d+)/channels|channels/(\\d+)/messages)");

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> guilds = new LinkedHashMap<>();
    /** Every channel by ID: guild channels carry guild_id, DM channels the IDs of their two users. */
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
    private final JsonArray relationships;
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    private long lastId;

    public DiscordServer(Path data, int restPort, int gatewayPort) throws IOException {
        super(new InetSocketAddress("127.0.0.1", gatewayPort));
        setReuseAddr(true);
        JsonObject o = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement user : o.getAsJsonArray("users")) users.put(id(user), user.getAsJsonObject());
        for (JsonElement guild : o.getAsJsonArray("guilds")) {
            guilds.put(id(guild), guild.getAsJsonObject());
            for (JsonElement channel : guild.getAsJsonObject().getAsJsonArray("channels")) {
                JsonObject c = channel.getAsJsonObject().deepCopy();
                c.addProperty("guild_id", id(guild));
                channels.put(id(c), c);
            }
        }
        relationships = o.getAsJsonArray("relationships");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        http.createContext("/api/v10/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        DiscordServer server = new DiscordServer(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        server.begin();
        System.out.println("Discord replacement: REST http://127.0.0.1:" + args[1] + "/api/v10, gateway ws://127.0.0.1:" + args[2]);
    }

    /** Starts REST and the gateway and returns once both listen. */
    public void begin() throws InterruptedException {
        http.start();
        start();
        started.await();
    }

    public void end() throws InterruptedException {
        http.stop(0);
        stop(1000);
    }

    /* ================= REST ================= */

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            JsonElement answer;
            try {
                answer = answer(exchange);
            } catch (Refused refused) {
                status = refused.status;
                answer = refused.body;
            } catch (RuntimeException badRequest) {
                status = 400;
                answer = new Refused(400, "400: Bad Request", 0).body;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            // Only Content-Type is set; Discord also sends rate-limit headers and answers 429 once
            // they run out.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private synchronized JsonElement answer(HttpExchange exchange) throws IOException {
        JsonObject caller = userByToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (caller == null) throw new Refused(401, "401: Unauthorized", 0);
        String me = id(caller);
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        if (!route.matches()) throw new Refused(404, "404: Not Found", 0);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return switch (exchange.getRequestMethod() + " " + route.group(1).replaceAll("\\d+", "{id}")) {
            case "GET users/@me" -> publicUser(me);
            case "GET users/@me/guilds" -> guildsOf(me);
            case "GET users/@me/channels" -> dmChannelsOf(me);
            case "POST users/@me/channels" -> openDm(me, JsonParser.parseString(body).getAsJsonObject());
            case "GET users/@me/relationships" -> relationshipsOf(me);
            case "GET guilds/{id}/channels" -> guildChannels(me, route.group(2));
            case "GET channels/{id}/messages" -> readMessages(me, route.group(3), exchange.getRequestURI().getQuery());
            case "POST channels/{id}/messages" -> postMessage(caller, route.group(3), JsonParser.parseString(body).getAsJsonObject());
            default -> throw new Refused(405, "405: Method Not Allowed", 0);
        };
    }

    /** An error answer: its HTTP status and Discord's JSON error body. */
    private static final class Refused extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        Refused(int status, String message, int code) {
            super(message);
            this.status = status;
            body.addProperty("message", message);
            body.addProperty("code", code);
        }
    }

    private JsonArray guildsOf(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject guild : guilds.values()) {
            if (!isMember(guild, userId)) continue;
            // Only id and name are given; Discord's partial guild also carries icon, owner,
            // permissions and features.
            JsonObject g = new JsonObject();
            g.addProperty("id", id(guild));
            g.addProperty("name", guild.get("name").getAsString());
            list.add(g);
        }
        return list;
    }

    private JsonArray guildChannels(String userId, String guildId) {
        JsonObject guild = guilds.get(guildId);
        if (guild == null) throw new Refused(404, "Unknown Guild", 10004);
        if (!isMember(guild, userId)) throw new Refused(403, "Missing Access", 50001);
        JsonArray list = new JsonArray();
        channels.values().stream().filter(c -> guildId.equals(string(c, "guild_id"))).forEach(list::add);
        return list;
    }

    private JsonArray readMessages(String userId, String channelId, String query) {
        JsonObject channel = channels.get(channelId);
        if (channel == null) throw new Refused(404, "Unknown Channel", 10003);
        if (!canRead(userId, channel)) throw new Refused(403, "Missing Access", 50001);
        // Only a query starting with limit= is read, without Discord's range of 1 to 100; before,
        // after and around are not handled.
        int limit = query != null && query.startsWith("limit=") ? Integer.parseInt(query.substring(6)) : 50;
        List<JsonObject> all = messages.getOrDefault(channelId, List.of());
        JsonArray newestFirst = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && newestFirst.size() < limit; i--) newestFirst.add(all.get(i));
        return newestFirst;
    }

    /** Stores a message from caller and sends it to every identified gateway connection that can read the channel. */
    private JsonObject postMessage(JsonObject caller, String channelId, JsonObject body) {
        JsonObject channel = channels.get(channelId);
        if (channel == null) throw new Refused(404, "Unknown Channel", 10003);
        if (!canRead(id(caller), channel)) throw new Refused(403, "Missing Access", 50001);
        // The message has only these fields, whereas Discord's also carries timestamp, type,
        // mentions, embeds and more.
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId());
        message.addProperty("channel_id", channelId);
        if (channel.has("guild_id")) message.addProperty("guild_id", string(channel, "guild_id"));
        message.add("author", publicUser(id(caller)));
        // Missing content becomes an empty string and is stored; Discord refuses a message with no
        // content, attachment, embed or sticker.
        message.addProperty("content", body.has("content") ? body.get("content").getAsString() : "");
        JsonArray attachments = new JsonArray();
        if (body.has("attachments")) {
            // Attachments are copied from the JSON body with the caller's URL; Discord takes the
            // files in a multipart body and gives them its own URLs.
            for (JsonElement a : body.getAsJsonArray("attachments")) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("id", nextId());
                attachment.addProperty("filename", string(a.getAsJsonObject(), "filename"));
                attachment.addProperty("url", string(a.getAsJsonObject(), "url"));
                attachments.add(attachment);
            }
        }
        message.add("attachments", attachments);
        messages.computeIfAbsent(channelId, k -> new ArrayList<>()).add(message);
        for (WebSocket connection : getConnections()) {
            Session session = connection.getAttachment();
            if (session != null && canRead(session.userId, channel)) dispatch(connection, "MESSAGE_CREATE", message);
        }
        return message;
    }

    /** The DM channel of the two users, opened when there is none. */
    private JsonObject openDm(String userId, JsonObject body) {
        String other = string(body, "recipient_id");
        if (other == null || !users.containsKey(other)) throw new Refused(400, "Invalid Recipient(s)", 50033);
        for (JsonObject channel : channels.values()) {
            if (isDm(channel, userId) && isDm(channel, other)) return dmChannel(channel, userId);
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("id", nextId());
        JsonArray both = new JsonArray();
        both.add(userId);
        both.add(other);
        channel.add("users", both);
        channels.put(id(channel), channel);
        return dmChannel(channel, userId);
    }

    private JsonArray dmChannelsOf(String userId) {
        JsonArray list = new JsonArray();
        channels.values().stream().filter(c -> isDm(c, userId)).forEach(c -> list.add(dmChannel(c, userId)));
        return list;
    }

    /** A DM channel as its user sees it: the other user as recipient, and the newest message ID. */
    private JsonObject dmChannel(JsonObject channel, String userId) {
        JsonObject dm = new JsonObject();
        dm.addProperty("id", id(channel));
        dm.addProperty("type", 1);
        List<JsonObject> all = messages.getOrDefault(id(channel), List.of());
        dm.addProperty("last_message_id", all.isEmpty() ? null : id(all.get(all.size() - 1)));
        JsonArray recipients = new JsonArray();
        for (JsonElement member : channel.getAsJsonArray("users")) {
            if (!member.getAsString().equals(userId)) recipients.add(publicUser(member.getAsString()));
        }
        dm.add("recipients", recipients);
        return dm;
    }

    private JsonArray relationshipsOf(String userId) {
        JsonArray list = new JsonArray();
        for (JsonElement r : relationships) {
            JsonObject relationship = r.getAsJsonObject();
            if (!userId.equals(string(relationship, "user"))) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", string(relationship, "other"));
            entry.addProperty("type", relationship.get("type").getAsInt());
            entry.add("user", publicUser(string(relationship, "other")));
            list.add(entry);
        }
        return list;
    }

    /* ================= GATEWAY ================= */

    private static final class Session {
        final String userId;
        final AtomicInteger sequence = new AtomicInteger();

        Session(String userId) {
            this.userId = userId;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        // The interval is the system property discord.heartbeat (ms), 41250 when unset.
        connection.send("{\"op\":10,\"d\":{\"heartbeat_interval\":" + Integer.getInteger("discord.heartbeat", 41250) + "}}");
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
        switch (payload.get("op").getAsInt()) {
            // Heartbeats are answered but never required; Discord drops a connection that stops
            // sending them.
            case 1 -> connection.send("{\"op\":11}");
            case 2 -> {
                // Intents and the rest of the identify payload are ignored, so they do not limit
                // which events arrive.
                JsonObject user = userByToken(string(payload.getAsJsonObject("d"), "token"));
                if (user == null) {
                    connection.close(4004, "Authentication failed.");
                    return;
                }
                // A second identify just replaces the session; Discord closes the connection with
                // code 4005 instead.
                connection.setAttachment(new Session(id(user)));
                // READY has only v, user and session_id; Discord's also lists guilds, private
                // channels, resume_gateway_url and more.
                JsonObject ready = new JsonObject();
                ready.addProperty("v", 10);
                ready.add("user", publicUser(id(user)));
                ready.addProperty("session_id", nextId());
                dispatch(connection, "READY", ready);
            }
            default -> {
                // op 14 (channel subscription) is accepted; every readable channel's messages are sent anyway.
            }
        }
    }

    private void dispatch(WebSocket connection, String type, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 0);
        payload.addProperty("t", type);
        payload.addProperty("s", ((Session) connection.getAttachment()).sequence.incrementAndGet());
        payload.add("d", data);
        connection.send(payload.toString());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection == null) e.printStackTrace();
    }

    /* ================= DATA ================= */

    private JsonObject userByToken(String token) {
        return token == null ? null : users.values().stream()
            .filter(u -> token.equals(string(u, "token"))).findFirst().orElse(null);
    }

    private JsonObject publicUser(String userId) {
        JsonObject user = users.get(userId).deepCopy();
        user.remove("token");
        return user;
    }

    private boolean canRead(String userId, JsonObject channel) {
        // A guild member may read and post in every channel of that guild; Discord applies roles
        // and permission overwrites.
        return channel.has("guild_id") ? isMember(guilds.get(string(channel, "guild_id")), userId) : isDm(channel, userId);
    }

    private static boolean isMember(JsonObject guild, String userId) {
        return guild.getAsJsonArray("members").contains(new JsonPrimitive(userId));
    }

    private static boolean isDm(JsonObject channel, String userId) {
        return channel.has("users") && channel.getAsJsonArray("users").contains(new JsonPrimitive(userId));
    }

    /** A new snowflake: milliseconds since Discord's epoch shifted left by 22 bits, always larger than the last. */
    private synchronized String nextId() {
        lastId = Math.max(lastId + 1, (System.currentTimeMillis() - DISCORD_EPOCH) << 22);
        return Long.toString(lastId);
    }

    private static String id(JsonElement o) {
        return o.getAsJsonObject().get("id").getAsString();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
