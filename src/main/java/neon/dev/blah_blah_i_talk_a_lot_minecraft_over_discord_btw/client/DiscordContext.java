/*
 * Client-only mutable statics shared across the client: the current Discord state, starting at
 * NONE, plus selected guild and channel IDs, starting null.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DiscordContext {
    public static DiscordState state = DiscordState.NONE;
    public static String selectGuildId = null;
    public static String selectChannelId = null;
}
