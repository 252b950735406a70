// Stand-in for the Fabric loader's client entrypoint: the console start calls it after the common ones.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
