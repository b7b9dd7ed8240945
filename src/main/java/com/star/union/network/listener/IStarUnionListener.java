package com.star.union.network.listener;

/**
 * The game implements this and adds it to StarUnionSDK.getStarUnionListeners().
 */
public interface IStarUnionListener {
    void loadSkuSuccess(String data, String storeType);

    void loadSkuFailed(int code, String message, String storeType);

    void loadSubSuccess(String data);

    void loadSubFailed(int code, String message);
}
