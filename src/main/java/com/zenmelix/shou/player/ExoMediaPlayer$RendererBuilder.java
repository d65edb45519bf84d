package com.zenmelix.shou.player;

/**
 * Builds the player's renderers, possibly asynchronously, and reports them to the callback.
 */
public interface ExoMediaPlayer$RendererBuilder {

    void buildRenderers(ExoMediaPlayer player, ExoMediaPlayer$RendererBuilderCallback callback);

}
