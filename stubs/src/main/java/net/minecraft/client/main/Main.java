// Console start standing in for the game and the Fabric loader: loads the mods that a fabric.mod.json on
// the class path declares, joins a world, and reads standard input line by line as the chat screen.
// A line starting with "/" runs as a command, a line ending in a Tab prints the completions for what
// stands before it, and any other line is sent as chat when every ALLOW_CHAT listener allows it.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_746;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Main {
    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        String player = username;
        class_310 client = class_310.method_1551();
        client.field_1726 = new class_320(player);

        List<JsonObject> mods = new ArrayList<>();
        for (URL manifest : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        FabricClientCommandSource source = new FabricClientCommandSource() {};
        client.execute(() -> {
            for (String entrypoint : List.of("main", "client")) {
                for (String className : entrypointClasses(mods, entrypoint)) {
                    try {
                        Object mod = Class.forName(className).getConstructor().newInstance();
                        // Both interfaces are tried whichever key listed the class, so a class
                        // listed under main and client that implements both runs each method
                        // twice; Fabric calls only the interface that belongs to the key.
                        if (mod instanceof ModInitializer common) common.onInitialize();
                        if (mod instanceof ClientModInitializer clientMod) clientMod.onInitializeClient();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not create entrypoint " + className, e);
                    }
                }
            }
            client.field_1724 = new class_746();
            // Registry access is passed as null here; Fabric API hands its listeners the game's
            // registry access.
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
            System.out.println("Joined the world as " + player + ".");
        });

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String typed = line;
            client.execute(() -> chatScreen(typed, player, dispatcher, source));
        }
        // End of input closes the game once the work the last lines queued is done.
        client.execute(() -> client.execute(() -> System.exit(0)));
    }

    private static List<String> entrypointClasses(List<JsonObject> mods, String entrypoint) {
        List<String> classes = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(entrypoint)) continue;
            // Only class-name strings are read, while Fabric also accepts objects with adapter and
            // value, and field or method references.
            for (JsonElement className : entrypoints.getAsJsonArray(entrypoint)) classes.add(className.getAsString());
        }
        return classes;
    }

    private static void chatScreen(String line, String player, CommandDispatcher<FabricClientCommandSource> dispatcher,
                                   FabricClientCommandSource source) {
        if (line.endsWith("\t")) {
            String typed = line.substring(0, line.length() - 1);
            if (!typed.startsWith("/")) return;
            List<String> completions = dispatcher.getCompletionSuggestions(typed.substring(1), source).join().getList();
            System.out.println("Completions: " + String.join(", ", completions));
        } else if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        } else if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line)) {
            System.out.println("<" + player + "> " + line);
        }
    }
}
