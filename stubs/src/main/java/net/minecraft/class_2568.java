// Stand-in for the game's hover event on chat text.
package net.minecraft;

public class class_2568 {
    public final class_5247 action;
    public final class_2561 value;

    public class_2568(class_5247 action, class_2561 value) {
        this.action = action;
        this.value = value;
    }

    public enum class_5247 {
        field_24342
    }
}
