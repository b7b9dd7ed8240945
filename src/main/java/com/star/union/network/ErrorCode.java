/*
 * Server-side failure kinds as fixed code and message pairs, 30001 to 30003, read through the
 * public code and msg fields.
 */
package com.star.union.network;

/**
 * Error codes the SDK hands to the game's listeners.
 */
public class ErrorCode {

    public enum Server {
        GOOGLE_SERVICE_IS_NOT_Available(30001, "google service is not available"),
        PAY_EXCEPTION(30002, "pay exception"),
        BUILD_ORDER_FAILED(30003, "build order failed");

        public final int code;
        public final String msg;

        Server(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
