/*
 * Runs the /bridge commands that need no Discord server: each test starts the game as its own
 * process in a fresh temporary folder, types lines into its console and waits for matching output
 * lines. config() reads config/discordbridge.json back from that folder, so tests check what was
 * saved to disk as well as what was printed. Game's await only moves forward through the output,
 * so the awaited texts in a test must come in the order the game prints them.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The jobs that need no Discord, through the console start. */
class BridgeCommandsTest {
    /**
     * JUnit gives each test a new empty folder, and Game runs in it, so the relative config path
     * below resolves inside it.
     */
    @TempDir
    Path dir;

    /**
     * Reads the file anew on each call, so an assertion sees the disk as it is at that moment; a
     * missing file makes Files.readString throw.
     */
    JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/discordbridge.json"))).getAsJsonObject();
    }

    @Test
    void helpListsTheCommandsAndStatusStartsEmpty() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge help");
            // Each help line only has to contain this text, since await matches with contains.
            game.await("/bridge setup | /bridge token set <token>");
            game.await("/bridge dmrefresh");
            game.send("/bridge status");
            // With no saved settings, no token, guild or channel is set, both directions are on
            // and autoconnect is off.
            game.await("Status: state=NONE, token=missing, guild=none, channel=none, ws=disconnected");
            game.await("Toggles: mc2dc=on, dc2mc=on, autoconnect=off");
        }
    }

    @Test
    void autoconnectTakesOnAndOffOnly() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge autoconnect on");
            game.await("Auto-connect enabled.");
            // An unknown value is refused and must leave the stored flag as it was, true, which
            // the assertion below checks.
            game.send("/bridge autoconnect maybe");
            game.await("Use on/off for autoconnect.");
            assertEquals(true, config().get("autoConnect").getAsBoolean());
            game.send("/bridge autoconnect off");
            game.await("Auto-connect disabled.");
        }
    }

    @Test
    void muteTogglesShowInStatus() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge mute mc2dc off");
            game.await("Minecraft -> Discord muted.");
            game.send("/bridge mute dc2mc off");
            game.await("Discord -> Minecraft muted.");
            game.send("/bridge mute dc2mc sometimes");
            game.await("Use on/off for mute.");
            game.send("/bridge status");
            game.await("Toggles: mc2dc=off, dc2mc=off");
            game.send("/bridge mute mc2dc on");
            game.await("Minecraft -> Discord enabled.");
            game.send("/bridge status");
            game.await("Toggles: mc2dc=on, dc2mc=off");
        }
    }

    @Test
    void formatSetsRefusesEmptyAndClearsPrefixes() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge format guild 11 [{guild}]");
            game.await("Guild prefix set.");
            game.send("/bridge format channel 22 {channel}");
            game.await("Channel prefix set.");
            // A prefix of spaces alone counts as empty, so nothing is stored under 33.
            game.send("/bridge format channel 33    ");
            game.await("Channel prefix can't be empty.");
            assertEquals("[{guild}]", config().getAsJsonObject("guildPrefixes").get("11").getAsString());
            assertFalse(config().getAsJsonObject("channelPrefixes").has("33"));
            game.send("/bridge format clear channel 22");
            game.await("Channel prefix cleared.");
            assertFalse(config().getAsJsonObject("channelPrefixes").has("22"));
        }
    }

    @Test
    void tokenSetRefusesBlankAndClearForgetsIt() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before the game starts, so the mod starts with the token "old", which a blank
        // set must not replace.
        Files.writeString(dir.resolve("config/discordbridge.json"), "{\"token\":\"old\"}");
        try (Game game = new Game(dir)) {
            game.send("/bridge token set    ");
            game.await("Token can't be empty.");
            assertEquals("old", config().get("token").getAsString());
            game.send("/bridge token clear");
            game.await("Token cleared.");
            game.send("/bridge status");
            game.await("token=missing");
            assertFalse(config().has("token"));
        }
    }

    @Test
    void resetForgetsEverythingAndDeletesTheSettings() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge mute dc2mc off");
            game.send("/bridge format guild 11 Craft");
            game.await("Guild prefix set.");
            game.send("/bridge reset");
            game.await("Reset complete.");
            game.send("/bridge status");
            game.await("Toggles: mc2dc=on, dc2mc=on, autoconnect=off");
            // Reset deletes the file instead of writing defaults into it.
            assertFalse(Files.exists(dir.resolve("config/discordbridge.json")));
        }
    }

    @Test
    void settingsWrittenByOneStartAreReadByTheNext() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("/bridge mute mc2dc off");
            game.send("/bridge autoconnect on");
            game.await("Auto-connect enabled.");
        }
        // The first process is destroyed when its block ends, so this second start can learn the
        // toggles only from the saved file.
        try (Game game = new Game(dir)) {
            game.send("/bridge status");
            game.await("Toggles: mc2dc=off, dc2mc=on, autoconnect=on");
        }
    }

    @Test
    void plainChatReachesTheServerWhenNothingIsAwaited() throws Exception {
        try (Game game = new Game(dir)) {
            // Outside any prompt, a line without a slash goes to chat under the --username the
            // game was started with.
            game.send("hello everyone");
            game.await("<Steve> hello everyone");
        }
    }
}
