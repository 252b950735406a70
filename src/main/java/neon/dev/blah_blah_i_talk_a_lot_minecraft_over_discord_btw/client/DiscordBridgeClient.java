/*
 * Bridges a Discord token's messages into in-game chat and sends text back through Discord's REST
 * API with /bridge commands. Setup moves a state machine from token to guild to channel, taking
 * each answer from a command or from an intercepted chat line, and saves the choices to a JSON
 * config. Messages arrive on two paths, a gateway WebSocket and scheduled REST polls, and the
 * mark-seen methods compare snowflake IDs so each message is shown once. All state is held in
 * static fields, shared between the client thread, HTTP callback threads and several single-thread
 * schedulers.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Implements ClientModInitializer, so the loader calls onInitializeClient. All state is static, so
 * command lambdas, WebSocket listeners and scheduled tasks reach it without holding an instance.
 */
@Environment(EnvType.CLIENT)
public class DiscordBridgeClient implements ClientModInitializer {

    /* ================= STATE ================= */

    @Environment(EnvType.CLIENT)
    enum State {
        NONE,
        WAITING_TOKEN,
        WAITING_GUILD,
        WAITING_CHANNEL,
        ACTIVE
    }

    /**
     * Written from the client thread and from HTTP callback threads without locking; fetchGuilds
     * and fetchChannels set it inside their callbacks, after their list is printed.
     */
    static State state = State.NONE;
    /**
     * token goes out as the raw Authorization header and in the gateway identify. selfUserId is
     * filled later by fetchSelfUser and is used to skip the account's own messages; while it is
     * null, pollDirectMessages skips its turn and requests it again.
     */
    static String token, selectedGuildId, selectedChannelId, selfUserId;
    /**
     * sendToDiscordEnabled is the mc2dc toggle and receiveFromDiscordEnabled the dc2mc toggle;
     * both default to on when missing from the config. autoConnect defaults to off and makes
     * onInitializeClient rejoin the saved channel.
     */
    static boolean sendToDiscordEnabled = true;
    static boolean receiveFromDiscordEnabled = true;
    static boolean autoConnect = false;

    /**
     * Base addresses of Discord's REST API and gateway, settable with the system properties
     * discordbridge.api and discordbridge.gateway. Every URL below is built from them.
     */
    static final String API_BASE = System.getProperty("discordbridge.api", "https://discord.com/api/v10");
    static final String GATEWAY_BASE = System.getProperty("discordbridge.gateway", "wss://gateway.discord.gg");

    static final Gson GSON = new Gson();
    /**
     * One shared client serves every REST call and the WebSocket.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The open gateway connection, or null. Set in onOpen and cleared on close, error, reset and
     * before a new connect; sendStatus reports connected when it is non-null, and the heartbeat
     * sends only while it is non-null.
     */
    static WebSocket gateway;

    /**
     * Each scheduler is single-threaded. Its start method shuts the previous one down before
     * creating a new schedule, so restarts do not stack up schedules.
     */
    static ScheduledExecutorService heartbeatExecutor;
    static ScheduledExecutorService pollExecutor;
    static ScheduledExecutorService reconnectExecutor;
    /**
     * The pending reconnect, or null. scheduleReconnect returns early while it is pending, so
     * several failure callbacks in a row lead to one attempt.
     */
    static ScheduledFuture<?> reconnectFuture;
    static ScheduledExecutorService dmPollExecutor;
    /**
     * Newest snowflake of the selected channel seen so far, shared by the gateway listener and the
     * REST poll through markChannelMessageSeen. When null, the next successful poll only records
     * the newest ID; selectChannel and reset set it back to null.
     */
    static String lastMessageId;

    /**
     * Timings in milliseconds. The channel poll runs at a fixed rate; the DM poll runs with a
     * fixed delay after each run ends and checks one DM channel per run.
     */
    static final int POLL_INTERVAL_MS = 2000;
    static final int RECONNECT_BASE_MS = 1000;
    static final int RECONNECT_MAX_MS = 30000;
    static final int DM_POLL_INTERVAL_MS = 3000;
    /**
     * Most DM channels kept in dmChannelQueue by updateDmWatchList and addDmWatchChannel. With 8
     * channels and 3000 ms between runs, each channel is checked roughly every 24 s plus request
     * time.
     */
    static final int DM_WATCH_LIMIT = 8;
    /**
     * Counts reconnect attempts since the last successful open, where onOpen resets it to 0;
     * scheduleReconnect derives the backoff delay from it.
     */
    static int reconnectAttempts = 0;

    /**
     * A relative path, so it resolves against the process working directory.
     */
    static final Path CONFIG_PATH = Paths.get("config/discordbridge.json");
    /**
     * User ID to DM channel ID, filled from the DM channel fetch, from incoming DMs and from DMs
     * opened by sendDirectMessage; /bridge dm and /bridge dmlisten look channels up here.
     */
    static final Map<String, String> dmChannelByUserId = new ConcurrentHashMap<>();
    /**
     * Every DM channel ID from the fetch, kept in string order by the skip-list set;
     * getNextDmChannel refills an empty queue from the first DM_WATCH_LIMIT of them.
     */
    static final Set<String> dmChannelIds = new ConcurrentSkipListSet<>();
    /**
     * Per DM channel, the newest message ID seen, shared by the gateway listener and the DM poll
     * through markDmSeen.
     */
    static final Map<String, String> lastDmMessageIdByChannel = new ConcurrentHashMap<>();
    /**
     * DM channels polled in turn, newest activity first after updateDmWatchList. dmChannelCursor
     * is the index of the next one to poll; a copy-on-write list lets the poll thread read it
     * while a refresh replaces it.
     */
    static final List<String> dmChannelQueue = new CopyOnWriteArrayList<>();
    static int dmChannelCursor = 0;
    /**
     * Names cached from the guild and channel listings; resolvePrefix uses them for {guild} and
     * {channel}, and an uncached ID is shown as the ID itself.
     */
    static final Map<String, String> guildNameById = new ConcurrentHashMap<>();
    static final Map<String, String> channelNameById = new ConcurrentHashMap<>();
    /**
     * Prefix templates keyed by guild or channel ID, saved in the config under guildPrefixes and
     * channelPrefixes.
     */
    static final Map<String, String> guildPrefixes = new ConcurrentHashMap<>();
    static final Map<String, String> channelPrefixes = new ConcurrentHashMap<>();
    /**
     * userIdByName maps lowercased username, username#discriminator and global name to the user ID
     * for resolveUserId; knownUserNames keeps the same names in their original case as suggestions
     * for /bridge dm and /bridge dmlisten.
     */
    static final Map<String, String> userIdByName = new ConcurrentHashMap<>();
    static final Set<String> knownUserNames = new ConcurrentSkipListSet<>();
    /**
     * Target of /bridge reply, the latest DM received or sent. The display name is the Discord
     * username for a received DM and the text as typed for a sent one.
     */
    static String lastDmUserId;
    static String lastDmChannelId;
    static String lastDmDisplayName;

    /**
     * Passes knownUserNames and the builder to class_2172.method_9265; the field is read each time
     * suggestions are asked for, so names learned later appear without registering again.
     */
    static final SuggestionProvider<FabricClientCommandSource> DM_USER_SUGGESTER =
        (ctx, builder) -> class_2172.method_9265(knownUserNames, builder);


    /* ================= INIT ================= */

    static void loadConfig() {
        // A missing file leaves every field at its default, and absent keys fall back too: both
        // toggles on, autoConnect off. Any error is swallowed, and fields assigned before it keep
        // their new values, e.g. an error on channelId keeps the token and guild ID just read.
        if (!Files.exists(CONFIG_PATH)) return;
        try {
            // Throws when the file is not a JSON object, which leaves every field as it was.
            JsonObject o = JsonParser.parseString(Files.readString(CONFIG_PATH)).getAsJsonObject();
            token = o.has("token") ? o.get("token").getAsString() : null;
            selectedGuildId = o.has("guildId") ? o.get("guildId").getAsString() : null;
            selectedChannelId = o.has("channelId") ? o.get("channelId").getAsString() : null;
            sendToDiscordEnabled = !o.has("sendToDiscordEnabled") || o.get("sendToDiscordEnabled").getAsBoolean();
            receiveFromDiscordEnabled = !o.has("receiveFromDiscordEnabled") || o.get("receiveFromDiscordEnabled").getAsBoolean();
            autoConnect = o.has("autoConnect") && o.get("autoConnect").getAsBoolean();
            loadPrefixMap(o, "guildPrefixes", guildPrefixes);
            loadPrefixMap(o, "channelPrefixes", channelPrefixes);
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole file from the current fields each time. A null token or ID is left out,
     * so it loads back as null. Write errors are dropped silently, so a change may last only for
     * this session.
     */
    static void saveConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject o = new JsonObject();
            if (token != null) o.addProperty("token", token);
            if (selectedGuildId != null) o.addProperty("guildId", selectedGuildId);
            if (selectedChannelId != null) o.addProperty("channelId", selectedChannelId);
            o.addProperty("sendToDiscordEnabled", sendToDiscordEnabled);
            o.addProperty("receiveFromDiscordEnabled", receiveFromDiscordEnabled);
            o.addProperty("autoConnect", autoConnect);
            savePrefixMap(o, "guildPrefixes", guildPrefixes);
            savePrefixMap(o, "channelPrefixes", channelPrefixes);
            Files.writeString(CONFIG_PATH, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    @Override
    public void onInitializeClient() {
        log("Client initialized");
        loadConfig();
        registerCommands();
        registerChatInterceptor();

        // With a saved token, DM support starts whatever the bridge state: the user ID,
        // relationships and DM channels are fetched and the DM poll begins.
        if (token != null) {
            fetchSelfUser();
            warmUpDmAutocomplete();
            startDmPolling();
        }

        // All four saved values are needed to rejoin. state becomes ACTIVE right after the
        // asynchronous connect is started, so a later close or error of that connection leads to a
        // reconnect.
        if (token != null && autoConnect && selectedGuildId != null && selectedChannelId != null) {
            sendChat("Auto-connecting to last channel...");
            fetchSelfUser();
            connectGateway();
            startPolling();
            state = State.ACTIVE;
        }
    }

    /**
     * Every subcommand hangs under /bridge. Executors return 1 when handled and 0 when the input
     * was rejected; the fetches they start complete later on HTTP threads.
     */
    void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCommandManager.literal("bridge")
                .then(ClientCommandManager.literal("setup")
                    .executes(ctx -> {
                        // With no token it asks for one; otherwise it lists the guilds again,
                        // which moves state to WAITING_GUILD once the list arrives.
                        if (token == null) {
                            askForToken();
                        } else {
                            sendChat("Token set. Fetching servers...");
                            fetchSelfUser();
                            fetchGuilds();
                        }
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("reset")
                    .executes(ctx -> {
                        reset();
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("token")
                    .then(ClientCommandManager.literal("clear")
                        .executes(ctx -> {
                            // Only the token and the config change here; the gateway, schedulers
                            // and state are left as they are, and both pollers return early on
                            // their next run while the token is null.
                            token = null;
                            saveConfig();
                            sendChat("Token cleared.");
                            return 1;
                        })
                    )
                    .then(ClientCommandManager.literal("set")
                        .then(ClientCommandManager.argument("token", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // greedyString keeps spaces, so the trimmed rest of the line is
                                // the token; an argument of only spaces is rejected.
                                String newToken = StringArgumentType.getString(ctx, "token").trim();
                                if (newToken.isEmpty()) {
                                    sendChat("Token can't be empty.");
                                    return 0;
                                }
                                // Same sequence as pasting the token in chat while WAITING_TOKEN:
                                // save, fetch the user and guilds, warm up DM names and channels,
                                // then restart the DM poll.
                                token = newToken;
                                saveConfig();
                                sendChat("Token set. Fetching servers...");
                                fetchSelfUser();
                                fetchGuilds();
                                warmUpDmAutocomplete();
                                startDmPolling();
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("say")
                    .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The text goes to the selected channel; the token, channel, mute and
                            // blank checks are in sendBridgeMessage.
                            String message = StringArgumentType.getString(ctx, "message");
                            sendBridgeMessage(message);
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("reply")
                    .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String message = StringArgumentType.getString(ctx, "message");
                            replyToLastDm(message);
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("status")
                    .executes(ctx -> {
                        sendStatus();
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("autoconnect")
                    .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                        .executes(ctx -> {
                            // parseToggle accepts several spellings in any case, e.g. "Yes"
                            // lowercases to "yes" and enables; anything else gives null and the
                            // command returns 0.
                            Boolean enabled = parseToggle(StringArgumentType.getString(ctx, "mode"));
                            if (enabled == null) {
                                sendChat("Use on/off for autoconnect.");
                                return 0;
                            }
                            autoConnect = enabled;
                            saveConfig();
                            sendChat("Auto-connect " + (autoConnect ? "enabled." : "disabled."));
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("mute")
                    .then(ClientCommandManager.literal("mc2dc")
                        .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                            .executes(ctx -> setMute(ctx, true)))
                    )
                    .then(ClientCommandManager.literal("dc2mc")
                        .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                            .executes(ctx -> setMute(ctx, false)))
                    )
                )
                .then(ClientCommandManager.literal("guild")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                        .executes(ctx -> {
                            String guildId = StringArgumentType.getString(ctx, "id");
                            selectGuild(guildId);
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("channel")
                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                        .executes(ctx -> {
                            String channelId = StringArgumentType.getString(ctx, "id");
                            selectChannel(channelId);
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("format")
                    .then(ClientCommandManager.literal("guild")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                            .then(ClientCommandManager.argument("prefix", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "id");
                                    // The prefix is a template; resolvePrefix fills {guild} and
                                    // {channel} each time a message is shown.
                                    String prefix = StringArgumentType.getString(ctx, "prefix").trim();
                                    setPrefix(guildPrefixes, id, prefix, "Guild");
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("channel")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                            .then(ClientCommandManager.argument("prefix", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "id");
                                    String prefix = StringArgumentType.getString(ctx, "prefix").trim();
                                    setPrefix(channelPrefixes, id, prefix, "Channel");
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("clear")
                        .then(ClientCommandManager.literal("guild")
                            .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "id");
                                    clearPrefix(guildPrefixes, id, "Guild");
                                    return 1;
                                })
                            )
                        )
                        .then(ClientCommandManager.literal("channel")
                            .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "id");
                                    clearPrefix(channelPrefixes, id, "Channel");
                                    return 1;
                                })
                            )
                        )
                    )
                )
                .then(ClientCommandManager.literal("dm")
                    .then(ClientCommandManager.argument("user", StringArgumentType.word())
                        .suggests(DM_USER_SUGGESTER)
                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The user argument is a single word with no spaces, so a name
                                // containing spaces has to be given as the numeric ID.
                                String userInput = StringArgumentType.getString(ctx, "user");
                                String message = StringArgumentType.getString(ctx, "message");
                                sendDirectMessage(userInput, message);
                                return 1;
                            })
                        )
                    )
                )
                .then(ClientCommandManager.literal("dmlisten")
                    .then(ClientCommandManager.argument("user", StringArgumentType.word())
                        .suggests(DM_USER_SUGGESTER)
                        .executes(ctx -> {
                            String userInput = StringArgumentType.getString(ctx, "user");
                            // Listening needs a known DM channel for the user, which comes from
                            // the DM channel fetch, an incoming DM or an earlier /bridge dm;
                            // addDmWatchChannel then puts the channel at the front of the poll
                            // queue.
                            String userId = resolveUserId(userInput);
                            if (userId == null) {
                                sendChat("Unknown user. Use a numeric ID or a known username.");
                                return 0;
                            }
                            String channelId = dmChannelByUserId.get(userId);
                            if (channelId == null) {
                                sendChat("DM channel not found. Send a DM first.");
                                return 0;
                            }
                            addDmWatchChannel(channelId);
                            sendChat("Listening to DMs with " + userInput + ".");
                            return 1;
                        })
                    )
                )
                .then(ClientCommandManager.literal("dmrefresh")
                    .executes(ctx -> {
                        // Fetches relationships and DM channels again, which also rebuilds the DM
                        // poll queue from the newest activity.
                        warmUpDmAutocomplete();
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("help")
                    .executes(ctx -> {
                        sendHelp();
                        return 1;
                    })
                )
            )
        );
    }

    /* ================= FLOW ================= */

    void askForToken() {
        // From here the next chat line that is not a command is taken as the token and is not
        // sent.
        state = State.WAITING_TOKEN;
        sendChat("Use /bridge token set <your_token> or paste token in chat (won't be sent).");
    }

    void registerChatInterceptor() {
        // Returning false cancels the outgoing chat message; returning true lets it through
        // unchanged.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            var mc = class_310.method_1551();
            if (mc.field_1724 == null) return true;

            // Commands are never taken as answers, so /bridge commands still work in every waiting
            // state.
            if (message.startsWith("/")) return true;

            // The token answer follows the same path as /bridge token set; because false is
            // returned, the typed text is not sent on.
            if (state == State.WAITING_TOKEN) {
                token = message.trim();
                saveConfig();
                sendChat("Token set. Fetching servers...");
                fetchSelfUser();
                fetchGuilds();
                warmUpDmAutocomplete();
                startDmPolling();
                return false;
            }

            // Guild and channel answers are taken as typed after trimming, with no check that the
            // ID exists; a wrong guild ID shows up only as a failed channel fetch in the log.
            switch (state) {
                case WAITING_GUILD -> {
                    selectedGuildId = message.trim();
                    saveConfig();
                    sendChat("Guild selected. Fetching channels...");
                    fetchChannels(selectedGuildId);
                    return false;
                }
                // Choosing the channel starts both receive paths, the gateway and the REST poll,
                // and sets ACTIVE so that scheduleReconnect acts on later drops.
                case WAITING_CHANNEL -> {
                    selectedChannelId = message.trim();
                    saveConfig();
                    sendChat("Bridge ACTIVE.");
                    connectGateway();
                    startPolling();
                    state = State.ACTIVE;
                    return false;
                }
                // In ACTIVE chat is passed through unchanged; nothing here forwards it to Discord,
                // which only /bridge say does.
                case ACTIVE -> {
                    return true;
                }
                default -> {
                    return true;
                }
            }
        });
    }

    /* ================= DISCORD ================= */

    static void subscribeToChannel(WebSocket ws) {
        // Builds an op 14 payload naming the selected guild and channel, with null typing and
        // threads. It goes out right after identify on each hello, and resubscribeChannel sends
        // the same payload on a channel switch.
        JsonObject d = new JsonObject();
        d.addProperty("guild_id", selectedGuildId);
        d.addProperty("channel_id", selectedChannelId);
        d.add("typing", JsonNull.INSTANCE);
        d.add("threads", JsonNull.INSTANCE);

        JsonObject p = new JsonObject();
        p.addProperty("op", 14);
        p.add("d", d);
        ws.sendText(p.toString(), true);
    }

    static void fetchSelfUser() {
        // The ID is set on an HTTP thread some time later; until then no author matches
        // selfUserId, so own messages are not recognised as own.
        request(API_BASE + "/users/@me", body -> {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            selfUserId = obj.get("id").getAsString();
        });
    }

    static void fetchGuilds() {
        // Each guild name is cached for prefixes and printed with its ID as text built with the
        // SuggestCommand click event. state moves to WAITING_GUILD only after the whole list is
        // printed. A body that is not an array, such as an error reply, throws inside this
        // callback and request logs it.
        request(API_BASE + "/users/@me/guilds", body -> {
            JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
            sendChat("Your servers:");

            for (JsonElement el : arr) {
                JsonObject g = el.getAsJsonObject();
                String name = g.get("name").getAsString();
                String id = g.get("id").getAsString();
                guildNameById.put(id, name);
                sendClickable("• " + name + " | ", id, "Click to fill server ID");
            }

            sendChat("Write SERVER ID in chat.");
            state = State.WAITING_GUILD;
        });
    }

    static void fetchChannels(String guildId) {
        // Only entries of type 0 are listed and cached, then state moves to WAITING_CHANNEL. The
        // guild ID goes into the URL exactly as typed.
        request(API_BASE + "/guilds/" + guildId + "/channels", body -> {
            JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
            sendChat("Text channels:");

            for (JsonElement el : arr) {
                JsonObject c = el.getAsJsonObject();
                if (c.get("type").getAsInt() == 0) {
                    String name = c.get("name").getAsString();
                    String id = c.get("id").getAsString();
                    channelNameById.put(id, name);
                    sendClickable("• #" + name + " | ", id, "Click to fill channel ID");
                }
            }

            sendChat("Write CHANNEL ID in chat.");
            state = State.WAITING_CHANNEL;
        });
    }

    static void sendDiscordMessage(String content) {
        JsonObject json = new JsonObject();
        json.addProperty("content", content);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + "/channels/" + selectedChannelId + "/messages"))
                .header("Authorization", token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> log("send message status=" + r.statusCode() + " body=" + r.body()))
                .exceptionally(e -> {
                    log("send message failed: " + e.getMessage());
                    return null;
                });
    }

    /**
     * Sends an authorised GET and passes the body to onBody whatever the status, so each callback
     * has to cope with error bodies. exceptionally is chained after thenAccept, so an exception
     * thrown by onBody is logged as a failed GET as well.
     */
    static void request(String url, Consumer<String> onBody) {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", token)
                .GET()
                .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> {
                    log("GET " + url + " status=" + r.statusCode());
                    onBody.accept(r.body());
                })
                .exceptionally(e -> {
                    log("GET " + url + " failed: " + e.getMessage());
                    return null;
                });
    }

    /* ================= WS ================= */

    static void connectGateway() {
        // A connection still open, as when setup is run again while active, is closed first so
        // only one gateway is ever open. abort() calls none of its listener's methods.
        if (gateway != null) {
            gateway.abort();
            gateway = null;
        }
        // One listener serves one connection and receives one text message at a time, because each
        // handler asks for the next with ws.request(1); every return path in onText must make that
        // call, or no further messages arrive.
        HTTP.newWebSocketBuilder()
                .buildAsync(URI.create(GATEWAY_BASE + "/?v=10&encoding=json"), new WebSocket.Listener() {

                    // Joins the fragments of one text message until last is true; each connection
                    // gets its own listener and so its own buffer.
                    final StringBuilder messageBuffer = new StringBuilder();

                    @Override
                    public void onOpen(WebSocket ws) {
                        // The connection is published here, not when buildAsync completes, and the
                        // backoff and pending reconnect are reset because this connect succeeded.
                        gateway = ws;
                        reconnectAttempts = 0;
                        reconnectFuture = null;
                        ws.request(1);
                        WebSocket.Listener.super.onOpen(ws);
                    }

                    @Override
                    public CompletionStage<?> onText(WebSocket ws,
                                                     CharSequence data,
                                                     boolean last) {

                        // Fragments are buffered and the next one is requested; only a complete
                        // message is parsed.
                        messageBuffer.append(data);
                        if (!last) {
                            ws.request(1);
                            return null;
                        }

                        String raw = messageBuffer.toString();
                        // Emptied before parsing, so a message that fails to parse cannot mix into
                        // the next one.
                        messageBuffer.setLength(0);

                        JsonObject payload;
                        try {
                            payload = JsonParser.parseString(raw).getAsJsonObject();
                        } catch (Exception e) {
                            log("WS parse failed: " + e.getMessage());
                            ws.request(1);
                            return null;
                        }

                        // op and t are read only for the log line, with "?" and "null" standing in
                        // when they are missing.
                        String op = payload.has("op") && !payload.get("op").isJsonNull()
                            ? payload.get("op").getAsString()
                            : "?";
                        String t = payload.has("t") && !payload.get("t").isJsonNull()
                            ? payload.get("t").getAsString()
                            : "null";
                        log("WS event op=" + op + " t=" + t);

                        if (payload.has("t")
                                && !payload.get("t").isJsonNull()
                                && "MESSAGE_CREATE".equals(payload.get("t").getAsString())) {
                            JsonObject d = payload.getAsJsonObject("d");

                            boolean inSelectedChannel =
                                    d.get("channel_id").getAsString()
                                            .equals(selectedChannelId);

                            boolean fromSelf =
                                d.getAsJsonObject("author")
                                    .get("id").getAsString()
                                            .equals(selfUserId);

                            // A MESSAGE_CREATE with no guild_id, or a null one, counts as a DM and
                            // takes the DM branch whatever channel is selected.
                            boolean isDirectMessage = !d.has("guild_id") || d.get("guild_id").isJsonNull();

                            // The REST polls show what is newer than the last ID they saw, so each
                            // message is marked seen here too and shown once, by whichever comes first.
                            String messageId = d.get("id").getAsString();
                            // Own DMs are not marked seen here; the DM poll marks them when it
                            // checks that channel.
                            if (isDirectMessage && !fromSelf) {
                                if (markDmSeen(d.get("channel_id").getAsString(), messageId)) {
                                    String author =
                                        d.getAsJsonObject("author")
                                            .get("username").getAsString();
                                    String authorId =
                                        d.getAsJsonObject("author")
                                            .get("id").getAsString();

                                    String content = d.get("content").getAsString();
                                    JsonArray attachments =
                                        (d.has("attachments") && d.get("attachments").isJsonArray())
                                            ? d.getAsJsonArray("attachments")
                                            : null;

                                    rememberUser(d.getAsJsonObject("author"));

                                    String dmChannelId = d.get("channel_id").getAsString();
                                    dmChannelByUserId.put(authorId, dmChannelId);
                                    // The reply target is updated even when dc2mc is muted.
                                    setLastDm(authorId, dmChannelId, author);
                                    if (receiveFromDiscordEnabled) sendChat(buildDiscordDirectMessage(author, authorId, content, attachments));
                                }
                            } else if (inSelectedChannel
                                    && markChannelMessageSeen(messageId)
                                    && !fromSelf
                                    && receiveFromDiscordEnabled) {

                                String author =
                                        d.getAsJsonObject("author")
                                                .get("username").getAsString();

                                String content = d.get("content").getAsString();
                                JsonArray attachments =
                                    (d.has("attachments") && d.get("attachments").isJsonArray())
                                        ? d.getAsJsonArray("attachments")
                                        : null;
                                // The guild ID of the event picks the prefix, together with its
                                // channel ID.
                                String guildId = (d.has("guild_id") && !d.get("guild_id").isJsonNull())
                                    ? d.get("guild_id").getAsString()
                                    : null;
                                String channelId = d.get("channel_id").getAsString();

                                rememberUser(d.getAsJsonObject("author"));

                                sendChat(buildDiscordMessage(author, content, attachments, guildId, channelId));
                            }
                        }

                        // On op 10 the heartbeat starts with the interval from d, then identify
                        // and the channel subscription are sent on this connection, in that order.
                        if (payload.has("op")
                            && !payload.get("op").isJsonNull()
                                && payload.get("op").getAsInt() == 10) {

                            int interval = payload.getAsJsonObject("d")
                                    .get("heartbeat_interval")
                                    .getAsInt();

                            startHeartbeat(interval);
                            identify(ws);
                            subscribeToChannel(ws);
                        }

                        // Only logged; the connection stays as it is and no new identify is sent.
                        if (payload.has("op")
                            && !payload.get("op").isJsonNull()
                                && payload.get("op").getAsInt() == 9) {
                            log("WS invalid session");
                        }

                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        // Clearing gateway stops the heartbeat sends; scheduleReconnect then
                        // decides whether to try again.
                        log("WS closed status=" + statusCode + " reason=" + reason);
                        gateway = null;
                        scheduleReconnect();
                        return WebSocket.Listener.super.onClose(ws, statusCode, reason);
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        log("WS error: " + error.getMessage());
                        gateway = null;
                        scheduleReconnect();
                        WebSocket.Listener.super.onError(ws, error);
                    }
                })
                .exceptionally(e -> {
                    // The connection could not be opened, so no listener call will come.
                    log("WS connect failed: " + e.getMessage());
                    scheduleReconnect();
                    return null;
                });
    }

    static void identify(WebSocket ws) {
        // Sends the token, the intents value 37377 and fixed connection properties as an op 2
        // payload; it runs once for each hello.
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("intents", 37377);

        JsonObject props = new JsonObject();
        props.addProperty("$os", "mac");
        props.addProperty("$browser", "minecraft");
        props.addProperty("$device", "minecraft");

        d.add("properties", props);

        JsonObject p = new JsonObject();
        p.addProperty("op", 2);
        p.add("d", d);

        ws.sendText(p.toString(), true);
        log("WS identify sent");
    }

    /**
     * Heartbeat is sent at a fixed rate, one interval after the hello, for as long as gateway is
     * non-null. With interval 41250 it goes out at 41250 ms, 82500 ms and so on. The first one
     * waits so it cannot be sent while identify is still pending, which would fail identify. The
     * heartbeat of an earlier connection is stopped first, so one runs at a time.
     */
    static void startHeartbeat(int ms) {
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor.scheduleAtFixedRate(() -> {
            if (gateway != null) {
                gateway.sendText("{\"op\":1,\"d\":null}", true);
            }
        }, ms, ms, TimeUnit.MILLISECONDS);
        log("WS heartbeat started interval=" + ms);
    }

    static void startPolling() {
        // Replaces any running poll. The first run is immediate, then one every POLL_INTERVAL_MS
        // at a fixed rate; it is restarted on each connect, reconnect and channel switch.
        if (pollExecutor != null) {
            pollExecutor.shutdownNow();
        }
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        pollExecutor.scheduleAtFixedRate(DiscordBridgeClient::pollMessages, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        log("REST polling started interval=" + POLL_INTERVAL_MS + "ms");
    }

    static void pollMessages() {
        // Returns quietly until both a channel and a token exist.
        if (selectedChannelId == null || token == null) return;

        String url = API_BASE + "/channels/" + selectedChannelId + "/messages?limit=10";
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", token)
                .GET()
                .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> {
                    if (r.statusCode() != 200) {
                        log("poll status=" + r.statusCode() + " body=" + r.body());
                        return;
                    }
                    JsonArray arr = JsonParser.parseString(r.body()).getAsJsonArray();
                    if (arr.isEmpty()) return;

                    // Index 0 is taken as the newest. On the first successful poll after
                    // lastMessageId is cleared, only that ID is recorded, so the channel's earlier
                    // messages are not shown.
                    String newestId = arr.get(0).getAsJsonObject().get("id").getAsString();
                    if (lastMessageId == null) {
                        lastMessageId = newestId;
                        return;
                    }

                    // Walks from oldest to newest, so messages appear in order and each
                    // markChannelMessageSeen call raises the marker step by step. Example: marker
                    // 100 and IDs [105, 103, 100] are handled as 100, skipped, then 103 and 105,
                    // leaving the marker at 105.
                    for (int i = arr.size() - 1; i >= 0; i--) {
                        JsonObject msg = arr.get(i).getAsJsonObject();
                        String id = msg.get("id").getAsString();
                        // Only IDs strictly newer than the last one seen are shown, so
                        // already-seen messages, also those the gateway showed, are skipped.
                        if (!markChannelMessageSeen(id)) continue;

                        String authorId = msg.getAsJsonObject("author").get("id").getAsString();
                        if (authorId.equals(selfUserId) || !receiveFromDiscordEnabled) continue;

                        String author = msg.getAsJsonObject("author").get("username").getAsString();
                        String content = msg.get("content").getAsString();
                        JsonArray attachments = (msg.has("attachments") && msg.get("attachments").isJsonArray())
                            ? msg.getAsJsonArray("attachments")
                            : null;
                        // Poll results take their prefix from the selected guild and channel.
                        sendChat(buildDiscordMessage(author, content, attachments, selectedGuildId, selectedChannelId));
                    }

                    // Own and muted messages were marked seen in the loop too, so they are not
                    // shown later either.
                })
                .exceptionally(e -> {
                    log("poll failed: " + e.getMessage());
                    return null;
                });
    }

    static void pollDirectMessages() {
        // Nothing to do without a token or without any known DM channel.
        if (token == null || (dmChannelIds.isEmpty() && dmChannelQueue.isEmpty())) return;
        // Without selfUserId the account's own DMs cannot be told apart, so this run only requests
        // it and the next run polls.
        if (selfUserId == null) {
            fetchSelfUser();
            return;
        }

        // One channel per run, taken in turn from the queue.
        String channelId = getNextDmChannel();
        if (channelId == null) return;

        String url = API_BASE + "/channels/" + channelId + "/messages?limit=10";
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", token)
            .GET()
            .build();

        // HTTP.send blocks this scheduler thread, and with the fixed-delay schedule the next run
        // starts DM_POLL_INTERVAL_MS after this one ends, so one DM request is in flight at a
        // time.
        try {
            HttpResponse<String> r = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                log("dm poll status=" + r.statusCode());
                return;
            }

            JsonArray arr = JsonParser.parseString(r.body()).getAsJsonArray();
            if (arr.isEmpty()) return;

            String newestId = arr.get(0).getAsJsonObject().get("id").getAsString();
            // The first time a channel is seen, its newest ID is recorded and nothing is shown; a
            // DM seen on the gateway earlier has already set this entry, so polling carries on
            // from there.
            String lastSeen = lastDmMessageIdByChannel.get(channelId);
            if (lastSeen == null) {
                lastDmMessageIdByChannel.put(channelId, newestId);
                return;
            }

            for (int i = arr.size() - 1; i >= 0; i--) {
                JsonObject msg = arr.get(i).getAsJsonObject();
                String id = msg.get("id").getAsString();
                // Same oldest-to-newest walk as the channel poll; markDmSeen runs before the self
                // check, so own messages advance the channel's marker too.
                if (!markDmSeen(channelId, id)) continue;

                String authorId = msg.getAsJsonObject("author").get("id").getAsString();
                if (authorId.equals(selfUserId)) continue;

                String author = msg.getAsJsonObject("author").get("username").getAsString();
                String content = msg.get("content").getAsString();
                JsonArray attachments = (msg.has("attachments") && msg.get("attachments").isJsonArray())
                    ? msg.getAsJsonArray("attachments")
                    : null;
                rememberUser(msg.getAsJsonObject("author"));
                // A received DM updates the user's channel mapping and the reply target even while
                // dc2mc is muted.
                dmChannelByUserId.put(authorId, channelId);
                setLastDm(authorId, channelId, author);
                if (receiveFromDiscordEnabled) sendChat(buildDiscordDirectMessage(author, authorId, content, attachments));
            }
        } catch (Exception e) {
            log("dm poll failed: " + e.getMessage());
        }
    }

    static void startDmPolling() {
        // Restarted whenever a token is set, replacing the earlier schedule; the fixed delay keeps
        // the blocking polls from piling up.
        if (dmPollExecutor != null) {
            dmPollExecutor.shutdownNow();
        }
        dmPollExecutor = Executors.newSingleThreadScheduledExecutor();
        dmPollExecutor.scheduleWithFixedDelay(DiscordBridgeClient::pollDirectMessages, 0, DM_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        log("DM polling started interval=" + DM_POLL_INTERVAL_MS + "ms");
    }

    static boolean isNewerSnowflake(String a, String b) {
        // Compares as integers because IDs differ in length, e.g. "1200" is newer than "999"
        // though a string compare says the opposite. A non-numeric or null ID gives false, so once
        // a marker exists such an ID is never counted as new.
        try {
            return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b)) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records a message of the selected channel as seen. True when it is newer than every one seen
     * before, so the gateway and the REST poll show each message once.
     */
    static synchronized boolean markChannelMessageSeen(String id) {
        // synchronized makes the check and the update one step, so the gateway and poll threads
        // cannot both claim the same ID. With no marker yet, any ID is accepted.
        if (lastMessageId != null && !isNewerSnowflake(id, lastMessageId)) return false;
        lastMessageId = id;
        return true;
    }

    /** Same as markChannelMessageSeen, for one DM channel. */
    static synchronized boolean markDmSeen(String channelId, String id) {
        // Example: with marker 500 for a channel, IDs 499 and 500 return false, and 501 returns
        // true and becomes the marker.
        String lastSeen = lastDmMessageIdByChannel.get(channelId);
        if (lastSeen != null && !isNewerSnowflake(id, lastSeen)) return false;
        lastDmMessageIdByChannel.put(channelId, id);
        return true;
    }

    /* ================= UTIL ================= */

    static void sendChat(String msg) {
        // Hands the output to the executor of class_310.method_1551(), so HTTP and scheduler
        // threads can call this; the text is dropped if field_1724 is null when the task runs.
        class_310.method_1551().execute(() -> {
            if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724
                        .method_7353(class_2561.method_43470("§b[Bridge] §f" + msg), false);
            }
        });
    }

    /**
     * Same as the string form, but the built text is appended after the tag, keeping its click and
     * hover styles.
     */
    static void sendChat(class_2561 msg) {
        class_310.method_1551().execute(() -> {
            if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724
                        .method_7353(class_2561.method_43470("§b[Bridge] §f").method_10852(msg), false);
            }
        });
    }

    /**
     * Shows prefix followed by value as styled text; the click and hover styles are added only
     * when their builders return non-null, so otherwise the value still appears, plain.
     */
    static void sendClickable(String prefix, String value, String hover) {
        class_2561 clickable = class_2561.method_43470(value)
            .method_27694(style -> {
                class_2558 click = createClickEvent(class_2558.class_2559.field_11745, value, "SuggestCommand");
                class_2568 hoverEvent = createHoverEvent(class_2561.method_43470(hover));

                if (click != null) {
                    style = style.method_10958(click);
                }

                if (hoverEvent != null) {
                    style = style.method_10949(hoverEvent);
                }

                return style;
            });

        sendChat(class_2561.method_43470(prefix).method_10852(clickable));
    }

    /**
     * Tries three ways to build the event and returns the first that works: the nested class
     * ClickEvent$innerSimpleName with a URI constructor, only for OpenUrl; the same class with a
     * String constructor; then a class_2558 constructor taking action and value. Returns null when
     * all fail, and callers then leave the click out.
     */
    static class_2558 createClickEvent(class_2558.class_2559 action, String value, String innerSimpleName) {
        try {
            Class<?> inner = Class.forName("net.minecraft.text.ClickEvent$" + innerSimpleName);

            if ("OpenUrl".equals(innerSimpleName)) {
                try {
                    Constructor<?> ctor = inner.getDeclaredConstructor(URI.class);
                    ctor.setAccessible(true);
                    // URI.create throws on a malformed URL, which drops through to the String
                    // constructor.
                    return (class_2558) ctor.newInstance(URI.create(value));
                } catch (Exception ignored) {
                }
            }

            try {
                Constructor<?> ctor = inner.getDeclaredConstructor(String.class);
                ctor.setAccessible(true);
                return (class_2558) ctor.newInstance(value);
            } catch (Exception ignored) {
                // Fallback below.
            }
        } catch (Exception ignored) {
            // Fallback below.
        }

        try {
            Constructor<class_2558> ctor = class_2558.class.getDeclaredConstructor(class_2558.class_2559.class, String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(action, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same approach: the nested ShowText class with a text constructor, else a class_2568
     * constructor taking field_24342 and the text, else null.
     */
    static class_2568 createHoverEvent(class_2561 text) {
        try {
            Class<?> inner = Class.forName("net.minecraft.text.HoverEvent$ShowText");
            Constructor<?> ctor = inner.getDeclaredConstructor(class_2561.class);
            ctor.setAccessible(true);
            return (class_2568) ctor.newInstance(text);
        } catch (Exception e) {
            try {
                Constructor<class_2568> ctor = class_2568.class.getDeclaredConstructor(class_2568.class_5247.class, class_2561.class);
                ctor.setAccessible(true);
                return ctor.newInstance(class_2568.class_5247.field_24342, text);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Writes to standard output, including status codes and the bodies of send replies.
     */
    static void log(String msg) {
        System.out.println("[DiscordBridge] " + msg);
    }

    /**
     * Clears every cached ID, name, prefix and DM entry, deletes the config file and closes the
     * gateway. Setting state to NONE makes scheduleReconnect do nothing from here on.
     */
    static void reset() {
        state = State.NONE;
        token = null;
        selectedGuildId = null;
        selectedChannelId = null;
        sendToDiscordEnabled = true;
        receiveFromDiscordEnabled = true;
        autoConnect = false;
        lastMessageId = null;
        guildNameById.clear();
        channelNameById.clear();
        guildPrefixes.clear();
        channelPrefixes.clear();
        userIdByName.clear();
        knownUserNames.clear();
        lastDmUserId = null;
        lastDmChannelId = null;
        lastDmDisplayName = null;
        dmChannelByUserId.clear();
        dmChannelIds.clear();
        lastDmMessageIdByChannel.clear();
        dmChannelQueue.clear();
        dmChannelCursor = 0;

        try { Files.deleteIfExists(CONFIG_PATH); } catch (IOException ignored) {}

        // The schedulers are shut down but kept, apart from the reconnect one; the start methods
        // create fresh ones when the bridge is set up again.
        if (pollExecutor != null) {
            pollExecutor.shutdownNow();
        }
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdownNow();
        }
        if (reconnectExecutor != null) {
            reconnectExecutor.shutdownNow();
            // Cleared so scheduleReconnect creates a new executor after a new setup.
            reconnectExecutor = null;
            reconnectFuture = null;
        }
        if (dmPollExecutor != null) {
            dmPollExecutor.shutdownNow();
        }
        // abort calls no listener method, so this close schedules no reconnect.
        if (gateway != null) {
            gateway.abort();
            gateway = null;
        }

        sendChat("Reset complete.");
    }

    static void sendStatus() {
        // Only whether a token is set is printed, never the token itself.
        String tokenStatus = token == null ? "missing" : "set";
        String guildStatus = selectedGuildId == null ? "none" : selectedGuildId;
        String channelStatus = selectedChannelId == null ? "none" : selectedChannelId;
        // Connected means gateway is non-null, which holds from onOpen until a close, error, abort
        // or new connect.
        String wsStatus = gateway == null ? "disconnected" : "connected";
        sendChat("Status: state=" + state + ", token=" + tokenStatus + ", guild=" + guildStatus + ", channel=" + channelStatus + ", ws=" + wsStatus);
        sendChat("Toggles: mc2dc=" + (sendToDiscordEnabled ? "on" : "off") + ", dc2mc=" + (receiveFromDiscordEnabled ? "on" : "off") + ", autoconnect=" + (autoConnect ? "on" : "off"));
    }

    static void sendHelp() {
        sendChat("Commands:");
        sendChat("/bridge setup | /bridge token set <token> | /bridge token clear | /bridge reset");
        sendChat("/bridge say <message> | /bridge reply <message>");
        sendChat("/bridge status | /bridge autoconnect on|off");
        sendChat("/bridge mute mc2dc on|off | /bridge mute dc2mc on|off");
        sendChat("/bridge guild <id> | /bridge channel <id>");
        sendChat("/bridge format guild <id> <prefix> | /bridge format channel <id> <prefix>");
        sendChat("/bridge format clear guild <id> | /bridge format clear channel <id>");
        sendChat("/bridge dm <user> <message>");
        sendChat("/bridge dmlisten <user>");
        sendChat("/bridge dmrefresh");
    }

    /**
     * forMcToDc picks which toggle the mode sets, true for mc2dc and false for dc2mc; the new
     * value is saved, so it outlasts a restart.
     */
    static int setMute(com.mojang.brigadier.context.CommandContext<FabricClientCommandSource> ctx, boolean forMcToDc) {
        String mode = StringArgumentType.getString(ctx, "mode");
        Boolean enabled = parseToggle(mode);
        if (enabled == null) {
            sendChat("Use on/off for mute.");
            return 0;
        }

        if (forMcToDc) {
            sendToDiscordEnabled = enabled;
            sendChat("Minecraft -> Discord " + (enabled ? "enabled." : "muted."));
        } else {
            receiveFromDiscordEnabled = enabled;
            sendChat("Discord -> Minecraft " + (enabled ? "enabled." : "muted."));
        }

        saveConfig();
        return 1;
    }

    /**
     * Returns a boxed Boolean so that null can mean an unrecognised word.
     */
    static Boolean parseToggle(String raw) {
        return switch (raw.toLowerCase()) {
            case "on", "true", "enable", "enabled", "yes", "1" -> true;
            case "off", "false", "disable", "disabled", "no", "0" -> false;
            default -> null;
        };
    }

    /**
     * Sets the guild and lists its channels, which moves state to WAITING_CHANNEL once they
     * arrive, even from ACTIVE; the previous channel stays selected and the connections keep
     * running until a new channel is chosen.
     */
    void selectGuild(String guildId) {
        if (token == null) {
            sendChat("Set your token first with /bridge setup or /bridge token set <token>.");
            return;
        }
        selectedGuildId = guildId;
        saveConfig();
        sendChat("Guild set. Fetching channels...");
        fetchChannels(selectedGuildId);
    }

    void selectChannel(String channelId) {
        if (token == null) {
            sendChat("Set your token first with /bridge setup or /bridge token set <token>.");
            return;
        }
        if (selectedGuildId == null) {
            sendChat("Set your guild first with /bridge guild <id>.");
            return;
        }
        selectedChannelId = channelId;
        // Cleared so the first poll of the new channel only records its newest ID instead of
        // showing its earlier messages.
        lastMessageId = null;
        saveConfig();

        // Outside ACTIVE it connects from scratch; inside ACTIVE only the open gateway is
        // resubscribed and the poll restarted. After a guild change has moved state to
        // WAITING_CHANNEL, the first branch runs and connectGateway aborts the old connection
        // first.
        if (state != State.ACTIVE) {
            sendChat("Bridge ACTIVE.");
            connectGateway();
            startPolling();
            state = State.ACTIVE;
        } else {
            sendChat("Channel switched.");
            resubscribeChannel();
            startPolling();
        }
    }

    /**
     * Does nothing when no gateway is open; the next connect subscribes on its hello anyway. Send
     * errors are ignored.
     */
    static void resubscribeChannel() {
        if (gateway == null) return;
        try {
            JsonObject d = new JsonObject();
            d.addProperty("guild_id", selectedGuildId);
            d.addProperty("channel_id", selectedChannelId);
            d.add("typing", JsonNull.INSTANCE);
            d.add("threads", JsonNull.INSTANCE);

            JsonObject p = new JsonObject();
            p.addProperty("op", 14);
            p.add("d", d);
            gateway.sendText(p.toString(), true);
        } catch (Exception ignored) {}
    }

    static class_2561 buildDiscordMessage(String author, String content, JsonArray attachments) {
        return buildDiscordMessage(author, content, attachments, null, null);
    }

    /**
     * Builds "[prefix] author: text" with mentions highlighted, or "author sent file(s)" when the
     * text is null or empty, then appends attachments as " [a, b]". A filename with a URL opens it
     * on click and shows it on hover; a missing filename shows as "file" and a missing URL leaves
     * the name plain.
     */
    static class_2561 buildDiscordMessage(String author, String content, JsonArray attachments, String guildId, String channelId) {
        String safeContent = content == null ? "" : content;
        boolean hasContent = !safeContent.isEmpty();

        String prefix = resolvePrefix(guildId, channelId);
        String highlighted = highlightMentions(safeContent);
        String base = prefix + " §f" + author + (hasContent ? ": " + highlighted : " sent file(s)");
        class_5250 msg = class_2561.method_43470(base);

        if (attachments != null && !attachments.isEmpty()) {
            msg = msg.method_10852(class_2561.method_43470(" §7["));

            for (int i = 0; i < attachments.size(); i++) {
                JsonObject att = attachments.get(i).getAsJsonObject();
                String filename = att.has("filename") ? att.get("filename").getAsString() : "file";
                String url = att.has("url") ? att.get("url").getAsString() : "";

                class_5250 fileText = class_2561.method_43470(filename);

                if (!url.isEmpty()) {
                    class_2583 style = class_2583.field_24360;
                    class_2558 click = createClickEvent(class_2558.class_2559.field_11749, url, "OpenUrl");
                    class_2568 hover = createHoverEvent(class_2561.method_43470(url));
                    if (click != null) {
                        style = style.method_10958(click);
                    }
                    if (hover != null) {
                        style = style.method_10949(hover);
                    }
                    fileText = fileText.method_10862(style);
                }

                msg = msg.method_10852(fileText);

                // A separator goes only between entries, e.g. two files give [a, b] with no
                // trailing comma.
                if (i < attachments.size() - 1) {
                    msg = msg.method_10852(class_2561.method_43470("§7, "));
                }
            }

            msg = msg.method_10852(class_2561.method_43470("§7]"));
        }

        return msg;
    }

    /**
     * Same layout as buildDiscordMessage, with a fixed DM tag instead of a prefix and the author
     * ID in parentheses after the name; resolveUserId accepts that ID as it is when it has 17 to
     * 20 digits.
     */
    static class_2561 buildDiscordDirectMessage(String author, String authorId, String content, JsonArray attachments) {
        String safeContent = content == null ? "" : content;
        boolean hasContent = !safeContent.isEmpty();

        String highlighted = highlightMentions(safeContent);
        String base = "§d[Discord DM] §f" + author + " (" + authorId + ")" + (hasContent ? ": " + highlighted : " sent file(s)");
        class_5250 msg = class_2561.method_43470(base);

        if (attachments != null && !attachments.isEmpty()) {
            msg = msg.method_10852(class_2561.method_43470(" §7["));

            for (int i = 0; i < attachments.size(); i++) {
                JsonObject att = attachments.get(i).getAsJsonObject();
                String filename = att.has("filename") ? att.get("filename").getAsString() : "file";
                String url = att.has("url") ? att.get("url").getAsString() : "";

                class_5250 fileText = class_2561.method_43470(filename);

                if (!url.isEmpty()) {
                    class_2583 style = class_2583.field_24360;
                    class_2558 click = createClickEvent(class_2558.class_2559.field_11749, url, "OpenUrl");
                    class_2568 hover = createHoverEvent(class_2561.method_43470(url));
                    if (click != null) {
                        style = style.method_10958(click);
                    }
                    if (hover != null) {
                        style = style.method_10949(hover);
                    }
                    fileText = fileText.method_10862(style);
                }

                msg = msg.method_10852(fileText);

                if (i < attachments.size() - 1) {
                    msg = msg.method_10852(class_2561.method_43470("§7, "));
                }
            }

            msg = msg.method_10852(class_2561.method_43470("§7]"));
        }

        return msg;
    }

    /**
     * Reuses a known DM channel; otherwise it opens one with recipient_id, caches it and then
     * posts. Only a 200 reply counts as opened. The echo and the reply target use the name as
     * typed.
     */
    static void sendDirectMessage(String userInput, String content) {
        if (token == null) {
            sendChat("Set your token first with /bridge setup or /bridge token set <token>.");
            return;
        }
        if (content == null || content.isBlank()) {
            sendChat("Message can't be empty.");
            return;
        }

        String userId = resolveUserId(userInput);
        if (userId == null) {
            sendChat("Unknown user. Use a numeric ID or a known username.");
            return;
        }

        String existingChannelId = dmChannelByUserId.get(userId);
        if (existingChannelId != null) {
            sendDiscordMessageToChannel(existingChannelId, content);
            setLastDm(userId, existingChannelId, userInput);
            sendChat("§d[You -> DM " + userInput + "] §f" + content);
            return;
        }

        JsonObject json = new JsonObject();
        json.addProperty("recipient_id", userId);

        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API_BASE + "/users/@me/channels"))
            .header("Authorization", token)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
            .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> {
                if (r.statusCode() != 200) {
                    sendChat("DM open failed (status " + r.statusCode() + ").");
                    return;
                }
                JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
                String channelId = o.get("id").getAsString();
                dmChannelByUserId.put(userId, channelId);
                sendDiscordMessageToChannel(channelId, content);
                setLastDm(userId, channelId, userInput);
                sendChat("§d[You -> DM " + userInput + "] §f" + content);
            })
            .exceptionally(e -> {
                log("DM open failed: " + e.getMessage());
                return null;
            });
    }

    /**
     * Posts the content as JSON; success and failure are only logged, so callers' chat echoes
     * appear whether or not Discord accepted the message.
     */
    static void sendDiscordMessageToChannel(String channelId, String content) {
        JsonObject json = new JsonObject();
        json.addProperty("content", content);

        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API_BASE + "/channels/" + channelId + "/messages"))
            .header("Authorization", token)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
            .build();

        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> log("send message status=" + r.statusCode() + " body=" + r.body()))
            .exceptionally(e -> {
                log("send message failed: " + e.getMessage());
                return null;
            });
    }

    /**
     * Checks run in the order token, channel, mute, blank, each with its own message; only then is
     * the text posted and echoed.
     */
    static void sendBridgeMessage(String content) {
        if (token == null) {
            sendChat("Set your token first with /bridge setup or /bridge token set <token>.");
            return;
        }
        if (selectedChannelId == null) {
            sendChat("Select a channel first with /bridge channel <id>.");
            return;
        }
        if (!sendToDiscordEnabled) {
            sendChat("Minecraft -> Discord is muted.");
            return;
        }
        if (content == null || content.isBlank()) {
            sendChat("Message can't be empty.");
            return;
        }
        sendDiscordMessageToChannel(selectedChannelId, content);
        sendChat("§a[You -> Discord] §f" + content);
    }

    /**
     * Replies in the conversation stored by setLastDm, the latest DM received or sent; the echo
     * falls back to the user ID when no display name is stored.
     */
    static void replyToLastDm(String content) {
        if (lastDmUserId == null || lastDmChannelId == null) {
            sendChat("No recent DM to reply to.");
            return;
        }
        if (content == null || content.isBlank()) {
            sendChat("Message can't be empty.");
            return;
        }
        if (!sendToDiscordEnabled) {
            sendChat("Minecraft -> Discord is muted.");
            return;
        }
        sendDiscordMessageToChannel(lastDmChannelId, content);
        String display = lastDmDisplayName != null ? lastDmDisplayName : lastDmUserId;
        sendChat("§d[You -> DM " + display + "] §f" + content);
    }

    static void scheduleReconnect() {
        // Only an ACTIVE bridge with a token and channel reconnects; reset sets NONE first, which
        // stops any further attempts.
        if (state != State.ACTIVE || token == null || selectedChannelId == null) return;
        if (reconnectExecutor == null) {
            reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        // While an attempt is pending, further calls are absorbed.
        if (reconnectFuture != null && !reconnectFuture.isDone()) return;

        // Exponential backoff: attempts 0 to 4 wait 1000, 2000, 4000, 8000 and 16000 ms. From
        // attempt 5 the shift stays at 5, so 1000 * 32 = 32000 is capped to 30000 ms; the shift
        // limit also keeps the int product small.
        int delay = Math.min(RECONNECT_MAX_MS, RECONNECT_BASE_MS * (1 << Math.min(reconnectAttempts, 5)));
        reconnectAttempts++;

        reconnectFuture = reconnectExecutor.schedule(() -> {
            // No longer pending, so a failure of this attempt can schedule the next one.
            reconnectFuture = null;
            sendChat("Reconnecting to Discord...");
            connectGateway();
            startPolling();
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Rejects an empty template; the ID is not checked against known guilds or channels.
     */
    static void setPrefix(Map<String, String> target, String id, String prefix, String label) {
        if (prefix.isEmpty()) {
            sendChat(label + " prefix can't be empty.");
            return;
        }
        target.put(id, prefix);
        saveConfig();
        sendChat(label + " prefix set.");
    }

    static void clearPrefix(Map<String, String> target, String id, String label) {
        target.remove(id);
        saveConfig();
        sendChat(label + " prefix cleared.");
    }

    /**
     * A channel prefix wins over a guild prefix, and with neither "Discord" is used. Example:
     * guild template "{guild}/#{channel}" with guild name Lobby cached and channel 42 not cached
     * gives §9[Lobby/#42].
     */
    static String resolvePrefix(String guildId, String channelId) {
        String custom = null;
        if (channelId != null) {
            custom = channelPrefixes.get(channelId);
        }
        if (custom == null && guildId != null) {
            custom = guildPrefixes.get(guildId);
        }

        String base = (custom != null) ? custom : "Discord";
        String guildName = guildId != null ? guildNameById.getOrDefault(guildId, guildId) : "";
        String channelName = channelId != null ? channelNameById.getOrDefault(channelId, channelId) : "";
        String resolved = base.replace("{guild}", guildName).replace("{channel}", channelName);
        return "§9[" + resolved + "]";
    }

    static String highlightMentions(String content) {
        if (content == null || content.isEmpty()) return "";
        String name = class_310.method_1551().method_1548().method_1676();
        if (name == null || name.isEmpty()) return content;
        String needle = "@" + name;
        if (!content.contains(needle)) return content;
        return content.replace(needle, "§e" + needle + "§f");
    }

    /**
     * A trimmed input of 17 to 20 digits is taken as an ID without lookup; anything else is looked
     * up lowercased, e.g. "Alice" finds the key alice. Blank or unknown input gives null.
     */
    static String resolveUserId(String input) {
        if (input == null || input.isBlank()) return null;
        String trimmed = input.trim();
        if (trimmed.matches("\\d{17,20}")) return trimmed;
        return userIdByName.get(trimmed.toLowerCase());
    }

    /**
     * Records up to three lookup names for one user: the username, username#discriminator when the
     * discriminator is not "0", and a non-null global name. A later user with the same lowercase
     * key overwrites the earlier ID.
     */
    static void rememberUser(JsonObject author) {
        if (author == null || !author.has("id")) return;
        String id = author.get("id").getAsString();
        String username = author.has("username") ? author.get("username").getAsString() : null;
        String discriminator = author.has("discriminator") ? author.get("discriminator").getAsString() : null;
        String globalName = author.has("global_name") && !author.get("global_name").isJsonNull()
            ? author.get("global_name").getAsString()
            : null;

        if (username != null && !username.isBlank()) {
            String nameKey = username.toLowerCase();
            userIdByName.put(nameKey, id);
            knownUserNames.add(username);
            if (discriminator != null && !discriminator.equals("0")) {
                String tag = username + "#" + discriminator;
                userIdByName.put(tag.toLowerCase(), id);
                knownUserNames.add(tag);
            }
        }
        if (globalName != null && !globalName.isBlank()) {
            userIdByName.put(globalName.toLowerCase(), id);
            knownUserNames.add(globalName);
        }
    }

    static void setLastDm(String userId, String channelId, String displayName) {
        lastDmUserId = userId;
        lastDmChannelId = channelId;
        lastDmDisplayName = displayName;
    }

    /**
     * Both fetches run at the same time and fill the name maps; the DM channel fetch also rebuilds
     * the poll queue.
     */
    static void warmUpDmAutocomplete() {
        if (token == null) return;
        fetchRelationships();
        fetchDmChannels();
    }

    /**
     * Every relationship entry with a user object is remembered; the confirmation is printed after
     * each successful parse.
     */
    static void fetchRelationships() {
        request(API_BASE + "/users/@me/relationships", body -> {
            try {
                JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement el : arr) {
                    JsonObject rel = el.getAsJsonObject();
                    if (rel.has("user") && !rel.get("user").isJsonNull()) {
                        rememberUser(rel.getAsJsonObject("user"));
                    }
                }
                sendChat("DM autocomplete refreshed.");
            } catch (Exception e) {
                log("relationships parse failed: " + e.getMessage());
            }
        });
    }

    /**
     * Only channels with a recipients array are taken as DM channels. Each one with a last message
     * ID is listed as "channelId:lastMessageId" for ranking, and every recipient is mapped to the
     * channel, so in a group channel all its members point to it.
     */
    static void fetchDmChannels() {
        request(API_BASE + "/users/@me/channels", body -> {
            try {
                JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
                List<String> recent = new ArrayList<>();
                for (JsonElement el : arr) {
                    JsonObject ch = el.getAsJsonObject();
                    if (!ch.has("recipients") || !ch.get("recipients").isJsonArray()) continue;
                    if (ch.has("id")) {
                        String channelId = ch.get("id").getAsString();
                        dmChannelIds.add(channelId);
                        if (ch.has("last_message_id") && !ch.get("last_message_id").isJsonNull()) {
                            recent.add(channelId + ":" + ch.get("last_message_id").getAsString());
                        }
                    }
                    JsonArray recipients = ch.getAsJsonArray("recipients");
                    for (JsonElement r : recipients) {
                        JsonObject user = r.getAsJsonObject();
                        rememberUser(user);
                        if (user.has("id")) {
                            dmChannelByUserId.put(user.get("id").getAsString(), ch.get("id").getAsString());
                        }
                    }
                }
                updateDmWatchList(recent);
            } catch (Exception e) {
                log("dm channels parse failed: " + e.getMessage());
            }
        });
    }

    /**
     * Sorts entries by the ID after the colon, newest first, and keeps the first DM_WATCH_LIMIT
     * channel IDs. Example: a:300, b:1000, c:700 gives [b, c, a]. An empty result leaves the
     * current queue and cursor untouched.
     */
    static void updateDmWatchList(List<String> recent) {
        recent.sort((a, b) -> {
            String sa = a.substring(a.indexOf(':') + 1);
            String sb = b.substring(b.indexOf(':') + 1);
            return isNewerSnowflake(sa, sb) ? -1 : 1;
        });

        List<String> next = new ArrayList<>();
        for (String entry : recent) {
            String channelId = entry.substring(0, entry.indexOf(':'));
            next.add(channelId);
            if (next.size() >= DM_WATCH_LIMIT) break;
        }
        if (next.isEmpty()) return;

        dmChannelQueue.clear();
        dmChannelQueue.addAll(next);
        dmChannelCursor = 0;
    }

    /**
     * A new channel goes to the front and, past the limit, the last entry is dropped; a channel
     * already in the queue keeps its place.
     */
    static void addDmWatchChannel(String channelId) {
        if (!dmChannelQueue.contains(channelId)) {
            dmChannelQueue.add(0, channelId);
            if (dmChannelQueue.size() > DM_WATCH_LIMIT) {
                dmChannelQueue.remove(dmChannelQueue.size() - 1);
            }
        }
    }

    /**
     * Refills from dmChannelIds when the queue is empty. The cursor wraps when the queue has
     * shrunk below it. The pick is made from a copy, since a DM refresh may clear and refill the
     * queue on another thread meanwhile.
     */
    static String getNextDmChannel() {
        if (dmChannelQueue.isEmpty()) {
            dmChannelQueue.addAll(dmChannelIds.stream().limit(DM_WATCH_LIMIT).toList());
            dmChannelCursor = 0;
        }
        List<String> queue = List.copyOf(dmChannelQueue);
        if (queue.isEmpty()) return null;
        // Example: queue [A, B, C] with cursor 3 wraps to A and leaves the cursor at 1.
        if (dmChannelCursor >= queue.size()) dmChannelCursor = 0;
        String channelId = queue.get(dmChannelCursor);
        dmChannelCursor++;
        return channelId;
    }

    /**
     * Clears the target first, so a config without the key ends up with no prefixes; each value is
     * read as a string.
     */
    static void loadPrefixMap(JsonObject o, String key, Map<String, String> target) {
        target.clear();
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        JsonObject obj = o.getAsJsonObject(key);
        for (String k : obj.keySet()) {
            target.put(k, obj.get(k).getAsString());
        }
    }

    /**
     * Always writes the key, as an empty object when there are no prefixes.
     */
    static void savePrefixMap(JsonObject o, String key, Map<String, String> source) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> e : source.entrySet()) {
            obj.addProperty(e.getKey(), e.getValue());
        }
        o.add(key, obj);
    }

}
