/*
 * Tests direct messages against a local Discord replacement: the game sends DMs by username, tag
 * or numeric ID, while incoming DMs arrive either over the gateway or through a poll that visits
 * watched DM channels one at a time. Tests that rely on the poll sleep DM_POLL_VISIT_MS first, so
 * the poll has visited the channel once before the new post; messages posted before the game
 * starts must never show. The reply target is the last DM received, even when its display was
 * muted.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client.Discord.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Discord DMs against the Discord replacement, through the console start. */
class DirectMessageTest extends Discord.Case {
    /** Long enough for the DM poll (one channel each 3 s) to visit a watched channel once. */
    static final int DM_POLL_VISIT_MS = 6500;

    @Test
    void dmOpensTheChannelAndSendsByNameOrId() throws Exception {
        try (Game game = discord.game(dir)) {
            game.send("/bridge dm alex hi");
            game.await("Set your token first");
            game.send("/bridge token set " + STEVE);
            // Setting a token also refreshes the names that DM autocompletion offers, so "alex" is
            // known after this line.
            game.await("DM autocomplete refreshed.");
            game.send("/bridge dm alex   ");
            game.await("Message can't be empty.");
            game.send("/bridge dm nobody hi");
            game.await("Unknown user. Use a numeric ID or a known username.");
            game.send("/bridge dm 999999999999999999 hi");
            // A well-formed but unknown ID gets past the name lookup and fails at Discord, whose
            // status is printed.
            game.await("DM open failed (status 400).");
            // The tag matches alex despite its case, and the echo keeps the name as typed.
            game.send("/bridge dm ALEX#4242 hello alex");
            game.await("[You -> DM ALEX#4242] hello alex");
            game.send("/bridge dm " + ALEX_ID + " by id");
            game.await("[You -> DM " + ALEX_ID + "] by id");
            // Reading Alex's DM list confirms both sends went into one channel with Steve as
            // recipient.
            JsonObject dm = discord.call(ALEX, "GET", "/users/@me/channels", null).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(STEVE_ID, dm.getAsJsonArray("recipients").get(0).getAsJsonObject().get("id").getAsString());
            discord.awaitMessage(ALEX, dm.get("id").getAsString(), "hello alex");
            discord.awaitMessage(ALEX, dm.get("id").getAsString(), "by id");
        }
    }

    @Test
    void dmsThroughThePollShowWithoutAChannelAndReplyAnswersThem() throws Exception {
        String dm = discord.openDm(ALEX, STEVE_ID);
        discord.post(ALEX, dm, "old news");
        try (Game game = discord.game(dir)) {
            game.send("/bridge reply too early");
            game.await("No recent DM to reply to.");
            game.send("/bridge token set " + STEVE);
            // Messages posted before this wait must not show; only the post after it counts as
            // new.
            Thread.sleep(DM_POLL_VISIT_MS);
            discord.post(ALEX, dm, "are you online?");
            game.await("[Discord DM] alex (" + ALEX_ID + "): are you online?");
            game.send("/bridge reply   ");
            game.await("Message can't be empty.");
            game.send("/bridge reply yes");
            game.await("[You -> DM alex] yes");
            discord.awaitMessage(ALEX, dm, "yes");
            game.send("/bridge mute mc2dc off");
            game.send("/bridge reply muted");
            game.await("Minecraft -> Discord is muted.");
            assertEquals(0, game.count("old news"));
        }
    }

    @Test
    void dmsThroughTheGatewayShowOnceAndMutedOnesStillSetTheReplyTarget() throws Exception {
        String dm = discord.openDm(ALEX, STEVE_ID);
        discord.post(ALEX, dm, "old news");
        try (Game game = discord.game(dir)) {
            activate(game, GENERAL);
            Thread.sleep(DM_POLL_VISIT_MS);
            discord.post(ALEX, dm, "live");
            game.await("[Discord DM] alex (" + ALEX_ID + "): live");
            game.send("/bridge mute dc2mc off");
            game.await("Discord -> Minecraft muted.");
            discord.post(HEROBRINE, discord.openDm(HEROBRINE, STEVE_ID), "psst");
            // Time for the gateway or the poll to deliver the muted DM before reply is tried.
            Thread.sleep(4000);
            game.send("/bridge reply who is there?");
            game.await("[You -> DM herobrine] who is there?");
            assertEquals(1, game.count("alex (" + ALEX_ID + "): live"), "the gateway and the DM poll show a DM once");
            assertEquals(0, game.count("psst"));
        }
    }

    @Test
    void dmlistenWatchesTheChannelThatDmOpened() throws Exception {
        try (Game game = discord.game(dir)) {
            game.send("/bridge token set " + STEVE);
            game.await("DM autocomplete refreshed.");
            game.send("/bridge dmlisten nobody");
            game.await("Unknown user.");
            game.send("/bridge dmlisten alex");
            // dmlisten only finds a DM channel the bridge already knows; opening one with /bridge
            // dm makes it watchable.
            game.await("DM channel not found. Send a DM first.");
            game.send("/bridge dm alex are you there?");
            game.await("[You -> DM alex]");
            game.send("/bridge dmlisten alex");
            game.await("Listening to DMs with alex.");
            Thread.sleep(DM_POLL_VISIT_MS);
            discord.post(ALEX, discord.openDm(ALEX, STEVE_ID), "yes");
            game.await("[Discord DM] alex (" + ALEX_ID + "): yes");
        }
    }

    @Test
    void dmrefreshOffersTheKnownNamesAsCompletions() throws Exception {
        try (Game game = discord.game(dir)) {
            game.send("/bridge token set " + STEVE);
            game.await("DM autocomplete refreshed.");
            // The trailing tab asks the console for completions of the partly typed word; "A"
            // matches all three of Alex's names regardless of case.
            game.send("/bridge dm A\t");
            assertEquals("Completions: Alex the Builder, alex, alex#4242", game.await("Completions:"));
            // Herobrine's DM is opened on Discord's side only, so his name is unknown until
            // dmrefresh fetches the DM list again.
            discord.openDm(HEROBRINE, STEVE_ID);
            game.send("/bridge dmrefresh");
            game.await("DM autocomplete refreshed.");
            Thread.sleep(1000);
            game.send("/bridge dmlisten HERO\t");
            assertEquals("Completions: herobrine", game.await("Completions:"));
        }
    }
}
