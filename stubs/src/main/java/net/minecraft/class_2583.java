// Stand-in for the game's text style: a click and a hover event.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);
    public final class_2558 clickEvent;
    public final class_2568 hoverEvent;

    private class_2583(class_2558 clickEvent, class_2568 hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10958(class_2558 click) {
        return new class_2583(click, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hover) {
        return new class_2583(clickEvent, hover);
    }
}
