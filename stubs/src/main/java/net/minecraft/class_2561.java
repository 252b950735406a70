// Stand-in for the game's chat text.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The text as the console shows it: each part with a click event has its action and value beside it. */
    String getString();
}
