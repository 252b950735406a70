// Stand-in for the game's player: chat shown to the player is printed a line each, without its § codes.
package net.minecraft;

public class class_746 {
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println(message.getString().replaceAll("§.", ""));
    }
}
