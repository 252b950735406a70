// Stand-in for the Fabric loader's common entrypoint: the console start calls it first.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
