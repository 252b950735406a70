/*
 * Wraps the DiscordServer replacement for the tests: it picks two free local ports, starts the
 * server with the users from stubs/discord.json, and builds Game processes pointed at those ports.
 * It also acts as other users by sending REST calls with their tokens, and can wait until a
 * message shows in a channel. Case gives each test its own replacement, started before and closed
 * after it, and its own temporary game folder.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import stubs.discord.DiscordServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.fail;

/** The Discord replacement with the users of stubs/discord.json, and another user's REST calls. */
final class Discord implements AutoCloseable {
    /** A test with a fresh replacement and game folder each. */
    abstract static class Case {
        @TempDir
        Path dir;
        /**
         * Replaced before each test, so one test's server state never reaches the next.
         */
        Discord discord;

        @BeforeEach
        void startDiscord() throws Exception {
            discord = new Discord();
        }

        @AfterEach
        void stopDiscord() throws Exception {
            discord.close();
        }
    }

    /**
     * The tokens act as user logins for the replacement; STEVE is the one the game is given.
     */
    static final String STEVE = "steve-token", ALEX = "alex-token", HEROBRINE = "herobrine-token";
    static final String STEVE_ID = "100000000000000001", ALEX_ID = "100000000000000002";
    static final String CRAFT = "200000000000000001", GENERAL = "300000000000000001", BUILDS = "300000000000000002";

    /** The replacement's heartbeat interval, short so that tests can count heartbeats. */
    static final int HEARTBEAT_MS = 500;

    static {
        // Set in the static initializer so it is in place before the first DiscordServer in this
        // JVM is built.
        System.setProperty("discord.heartbeat", String.valueOf(HEARTBEAT_MS));
    }

    /**
     * Ports are chosen once per instance, so stop followed by start brings the server back where
     * the game's addresses still point.
     */
    private final int restPort = freePort(), gatewayPort = freePort();
    private DiscordServer server;

    Discord() throws Exception {
        start();
    }

    void start() throws Exception {
        server = new DiscordServer(Path.of("stubs/discord.json"), restPort, gatewayPort);
        server.begin();
    }

    void stop() throws InterruptedException {
        server.end();
    }

    Game game(Path dir) throws IOException {
        return new Game(dir, "http://127.0.0.1:" + restPort + "/api/v10", "ws://127.0.0.1:" + gatewayPort);
    }

    /** Sets the token, the Craft guild and the given channel by command, and waits for the gateway's READY. */
    static void activate(Game game, String channelId) throws IOException {
        game.send("/bridge token set " + STEVE);
        game.await("Write SERVER ID in chat.");
        game.send("/bridge guild " + CRAFT);
        game.await("Write CHANNEL ID in chat.");
        game.send("/bridge channel " + channelId);
        game.await("Bridge ACTIVE.");
        game.await("WS event op=0 t=READY");
    }

    JsonElement call(String token, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + restPort + "/api/v10" + path))
            .header("Authorization", token)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        // The status code is not checked; the body is parsed as JSON in every case.
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    void post(String token, String channelId, String content) throws Exception {
        // The content is joined into the JSON as text, so test strings must hold no quotes or
        // backslashes.
        call(token, "POST", "/channels/" + channelId + "/messages", "{\"content\":\"" + content + "\"}");
    }

    String openDm(String token, String userId) throws Exception {
        return call(token, "POST", "/users/@me/channels", "{\"recipient_id\":\"" + userId + "\"}")
            .getAsJsonObject().get("id").getAsString();
    }

    /** Waits until the channel, as the given user reads it, holds a message with this content. */
    void awaitMessage(String token, String channelId, String content) throws Exception {
        // Up to 50 tries 200 ms apart, about 10 s plus request time, before failing; only the
        // latest ten messages are checked.
        for (int tries = 0; tries < 50; tries++) {
            for (JsonElement message : call(token, "GET", "/channels/" + channelId + "/messages?limit=10", null).getAsJsonArray()) {
                if (message.getAsJsonObject().get("content").getAsString().equals(content)) return;
            }
            Thread.sleep(200);
        }
        fail("No message \"" + content + "\" in channel " + channelId);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
