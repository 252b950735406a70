// Stand-in for the game's mutable chat text: a literal with a style and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        if (style.clickEvent != null) {
            // The game's getString returns only the plain text, with no click events.
            out.append(" [").append(style.clickEvent.action.name).append(": ").append(style.clickEvent.value).append(']');
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
