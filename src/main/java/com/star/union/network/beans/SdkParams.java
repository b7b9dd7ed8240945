package com.star.union.network.beans;

/**
 * The game's settings: gameName is the game id from the manifest.
 */
public class SdkParams {
    private final int gameName;
    private final String packageName;

    public SdkParams(int gameName, String packageName) {
        this.gameName = gameName;
        this.packageName = packageName;
    }

    public int getGameName() {
        return gameName;
    }

    public String getPackageName() {
        return packageName;
    }
}
