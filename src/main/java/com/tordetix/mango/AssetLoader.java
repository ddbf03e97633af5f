package com.tordetix.mango;

/**
 * AppState.loadAsset delegates to this and returns null when no loader is set.
 */
public interface AssetLoader {
    /**
     * Loads the bytes of the named asset.
     */
    public abstract byte[] loadAsset(String assetId);
}
