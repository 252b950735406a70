/*
 * Fabric mod entry point whose common initialization hook currently registers nothing.
 */
package neon.dev.blah_blah_i_talk_a_lot_minecraft_over_discord_btw;

import net.fabricmc.api.ModInitializer;

public class Blah_blah_i_talk_a_lot_minecraft_over_discord_btw implements ModInitializer {
	@Override
	public void onInitialize() {
	}
}
