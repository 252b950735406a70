// Stand-in for the game's click event on chat text.
package net.minecraft;

public class class_2558 {
    public final class_2559 action;
    public final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /**
     * Only two actions here; the game has more.
     */
    public enum class_2559 {
        field_11745("suggest_command"),
        field_11749("open_url");

        public final String name;

        class_2559(String name) {
            this.name = name;
        }
    }
}
