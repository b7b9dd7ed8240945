package com.star.union.network.beans;

/**
 * The game's settings: the game id from the manifest and the app's package name.
 */
public class SdkParams {
    private final int gameId;
    private final String packageName;

    public SdkParams(int gameId, String packageName) {
        this.gameId = gameId;
        this.packageName = packageName;
    }

    public int getGameId() {
        return gameId;
    }

    public String getPackageName() {
        return packageName;
    }
}
