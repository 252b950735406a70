// Replacement for Brigadier's argument type.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** How many characters at the start of rest the argument takes, or -1 when there is none. */
    int read(String rest);
}
