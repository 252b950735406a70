/*
 * Client-only enum listing four Discord states; DiscordContext.state starts at NONE.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum DiscordState {
    NONE,
    WAITING_GUILD,
    WAITING_CHANNEL,
    ACTIVE
}
