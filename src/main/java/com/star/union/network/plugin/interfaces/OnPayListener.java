/*
 * Callbacks the game implements to learn how a payment ended; failures carry a code and message.
 */
package com.star.union.network.plugin.interfaces;

/**
 * The game's pay callbacks.
 */
public interface OnPayListener {
    void paySuccess(String data);

    void payFailed(int code, String message);

    void payCancel();

    void payComplete(String data);

    void checkOrderResult(String data);
}
