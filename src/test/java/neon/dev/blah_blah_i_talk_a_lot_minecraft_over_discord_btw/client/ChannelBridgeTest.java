/*
 * Drives the channel half of the bridge against a local Discord replacement: each test gets its
 * own server and game folder from Discord.Case, types commands into the game and posts as Alex
 * through the REST API. Checks that something did not happen use count after a sleep, because
 * count only looks at lines printed so far and never waits. Each message must show once, whether
 * it comes by gateway or by poll, and one gateway and one heartbeat must remain across setups,
 * resets and reconnects.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client.Discord.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The channel bridge against the Discord replacement, through the console start. */
class ChannelBridgeTest extends Discord.Case {
    @Test
    void setupThroughChatActivatesTheBridge() throws Exception {
        try (Game game = discord.game(dir)) {
            game.send("/bridge setup");
            game.await("paste token in chat");
            // The token is typed as plain chat while setup waits for it; each listed guild carries
            // its ID as a chat suggestion.
            game.send(STEVE);
            game.await("• Craft | " + CRAFT + " [suggest_command: " + CRAFT + "]");
            // Polls /bridge status until the guild prompt is the current state, and only then
            // types the ID as its answer.
            game.awaitState("WAITING_GUILD");
            game.send(CRAFT);
            game.await("Text channels:");
            game.await("#general | " + GENERAL + " [suggest_command: " + GENERAL + "]");
            game.await("#builds | " + BUILDS);
            game.awaitState("WAITING_CHANNEL");
            game.send(GENERAL);
            game.await("WS event op=0 t=READY");
            game.send("/bridge status");
            game.await("state=ACTIVE, token=set, guild=" + CRAFT + ", channel=" + GENERAL + ", ws=connected");
            // A second setup while active starts at the guild list with the stored token and must
            // not leave the first gateway open.
            game.send("/bridge setup");
            game.await("• Craft | " + CRAFT);
            game.awaitState("WAITING_GUILD");
            game.send(CRAFT);
            game.awaitState("WAITING_CHANNEL");
            game.send(GENERAL);
            game.await("WS event op=0 t=READY");
            discord.post(ALEX, GENERAL, "one gateway");
            game.await("[Discord] alex: one gateway");
            // Gives a second gateway time to log the message too, if one were still open.
            Thread.sleep(1000);
            assertEquals(1, game.count("t=MESSAGE_CREATE"), "setting up again leaves one gateway open");
            // A token or ID that went out as chat would show as "<Steve> ...".
            assertEquals(0, game.count("Steve> "), "token and IDs stay out of server chat");
            assertEquals(0, game.count("Secret Base") + game.count("Voice") + game.count("#Chat"));
            assertTrue(Files.readString(dir.resolve("config/discordbridge.json")).contains(STEVE));
        }
    }

    @Test
    void directSelectionNeedsTokenAndGuildAndSwitchesChannels() throws Exception {
        try (Game game = discord.game(dir)) {
            // Each step needs the one before it: the guild needs a token and the channel needs a
            // guild.
            game.send("/bridge guild " + CRAFT);
            game.await("Set your token first");
            game.send("/bridge token set " + STEVE);
            game.awaitState("WAITING_GUILD");
            game.send("/bridge channel " + GENERAL);
            game.await("Set your guild first with /bridge guild <id>.");
            activate(game, GENERAL);
            game.send("/bridge channel " + BUILDS);
            game.await("Channel switched.");
            discord.post(ALEX, GENERAL, "left behind");
            discord.post(ALEX, BUILDS, "over here");
            game.await("[Discord] alex: over here");
            assertEquals(0, game.count("left behind"));
        }
    }

    @Test
    void sayPostsToTheSelectedChannel() throws Exception {
        try (Game game = discord.game(dir)) {
            game.send("/bridge say hi");
            game.await("Set your token first");
            game.send("/bridge token set " + STEVE);
            game.send("/bridge say hi");
            game.await("Select a channel first");
            activate(game, GENERAL);
            game.send("/bridge say hello from the game");
            game.await("[You -> Discord] hello from the game");
            // The local echo alone proves nothing; reading the channel as Alex confirms the
            // message reached Discord.
            discord.awaitMessage(ALEX, GENERAL, "hello from the game");
            game.send("/bridge say   ");
            game.await("Message can't be empty.");
            game.send("/bridge mute mc2dc off");
            game.send("/bridge say unheard");
            game.await("Minecraft -> Discord is muted.");
        }
    }

    @Test
    void incomingMessagesShowOnceWithTheirPrefix() throws Exception {
        // Posted before the game starts, so the bridge must not show it once it connects.
        discord.post(ALEX, GENERAL, "backlog");
        try (Game game = discord.game(dir)) {
            activate(game, GENERAL);
            game.send("/bridge format guild " + CRAFT + " {guild}");
            game.send("/bridge format channel " + GENERAL + " {guild}/#{channel}");
            game.await("Channel prefix set.");
            game.send("/bridge say my own words");
            discord.call(ALEX, "POST", "/channels/" + GENERAL + "/messages", "{\"content\":\"look @Steve\",\"attachments\":"
                + "[{\"filename\":\"a.png\",\"url\":\"http://files.test/a.png\"},{\"filename\":\"b.txt\",\"url\":\"http://files.test/b.txt\"}]}");
            // With guild prefix "{guild}" and channel prefix "{guild}/#{channel}", the names fill
            // in to "[Craft/#general]"; the two attachments follow as a bracketed list, each name
            // with its link.
            game.await("[Craft/#general] alex: look @Steve [a.png [open_url: http://files.test/a.png], b.txt [open_url: http://files.test/b.txt]]");
            game.send("/bridge format clear channel " + GENERAL);
            game.await("Channel prefix cleared.");
            discord.post(ALEX, GENERAL, "second");
            // With the channel prefix cleared the guild one applies, giving "[Craft]"; with both
            // cleared the label falls back to "[Discord]".
            game.await("[Craft] alex: second");
            game.send("/bridge format clear guild " + CRAFT);
            game.send("/bridge mute dc2mc off");
            game.await("Discord -> Minecraft muted.");
            discord.post(ALEX, GENERAL, "hidden");
            // While muted, the message still arrives over the gateway and is logged; only its chat
            // line is held back.
            game.await("t=MESSAGE_CREATE");
            // The gateway handles its events in turn: once the next one is logged, "hidden" is handled.
            game.await("WS event op=11");
            game.send("/bridge mute dc2mc on");
            game.await("Discord -> Minecraft enabled.");
            discord.post(ALEX, GENERAL, "third");
            game.await("[Discord] alex: third");
            // Gives the poll time to run after the gateway delivered, so a message shown by both
            // would be counted twice.
            Thread.sleep(4500);
            assertEquals(1, game.count("alex: look"), "the gateway and the poll show a message once");
            assertEquals(1, game.count("alex: second"));
            assertEquals(0, game.count("hidden") + game.count("backlog"));
            assertEquals(0, game.count("steve: my own words"));
        }
    }

    @Test
    void autoconnectConnectsAtTheNextStart() throws Exception {
        try (Game game = discord.game(dir)) {
            activate(game, GENERAL);
            game.send("/bridge autoconnect on");
            game.await("Auto-connect enabled.");
        }
        // A new process on the same folder connects by itself from the saved token, guild, channel
        // and autoconnect flag.
        try (Game game = discord.game(dir)) {
            game.await("Auto-connecting to last channel...");
            game.await("WS event op=0 t=READY");
            discord.post(ALEX, GENERAL, "welcome back");
            game.await("[Discord] alex: welcome back");
        }
    }

    @Test
    void gatewayReconnectsAfterADropAlsoAfterResetAndNewSetup() throws Exception {
        try (Game game = discord.game(dir)) {
            activate(game, GENERAL);
            for (int round = 0; round < 2; round++) {
                // The replacement comes back on the same two ports, so the game's addresses still
                // reach it.
                discord.stop();
                game.await("WS closed");
                game.await("Reconnecting to Discord...");
                Thread.sleep(300);
                discord.start();
                game.await("WS event op=0 t=READY");
                game.send("/bridge reset");
                game.await("Reset complete.");
                activate(game, GENERAL);
            }
            discord.post(ALEX, GENERAL, "still here");
            game.await("[Discord] alex: still here");
            long heartbeats = game.count("WS event op=11");
            Thread.sleep(5 * HEARTBEAT_MS);
            // With HEARTBEAT_MS at 500, a sleep of 5 intervals gives about 5 acks from one
            // heartbeat loop, 6 allowing for timing; loops left from earlier connections would
            // push the count higher.
            assertTrue(game.count("WS event op=11") - heartbeats <= 6, "one heartbeat runs after reconnects");
        }
    }
}
