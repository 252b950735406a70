package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/** The console start with the mod, run as its own process in a game folder, read line by line. */
final class Game implements AutoCloseable {
    private final Process process;
    private final Writer chat;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    /** Starts the game in dir with the mod pointed at the given API and gateway base addresses. */
    Game(Path dir, String api, String gateway) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(java, "-cp", classPath, "-Ddiscordbridge.api=" + api,
            "-Ddiscordbridge.gateway=" + gateway, "net.minecraft.client.main.Main", "--username", "Steve")
            .directory(dir.toFile()).redirectErrorStream(true).start();
        chat = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("Joined the world as Steve.");
    }

    /** A game whose Discord addresses lead nowhere, for the jobs that need no Discord. */
    Game(Path dir) throws IOException {
        this(dir, "http://127.0.0.1:9/api/v10", "ws://127.0.0.1:9");
    }

    void send(String line) throws IOException {
        chat.write(line + "\n");
        chat.flush();
    }

    /** Waits for the next line, after the last one awaited, that contains text, and returns it. */
    String await(String text) {
        long end = System.currentTimeMillis() + 15000;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(text)) return lines.get(cursor++);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines));
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Asks /bridge status until it shows the state, as a player waits for the bridge to be ready. */
    void awaitState(String state) throws Exception {
        for (int tries = 0; tries < 50; tries++) {
            send("/bridge status");
            if (await("Status: state=").contains("state=" + state + ",")) return;
            Thread.sleep(100);
        }
        fail("The state stays other than " + state);
    }

    /** How many lines so far contain text. */
    long count(String text) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.contains(text)).count();
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
