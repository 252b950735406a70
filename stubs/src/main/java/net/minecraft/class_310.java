// Stand-in for the game's client: one client thread that runs queued work in order, the player
// (null until a world is joined) and the session.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor();
    public class_746 field_1724;
    public class_320 field_1726;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        clientThread.execute(task);
    }

    public class_320 method_1548() {
        return field_1726;
    }
}
