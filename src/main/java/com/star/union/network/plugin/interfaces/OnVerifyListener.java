package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.VerifyResponse;

public interface OnVerifyListener {
    /**
     * @param data    the answer's data as JSON
     * @param jsonStr the whole answer as JSON
     */
    void result(VerifyResponse verifyResponse, String data, String jsonStr);

    void failed(int code, String message);
}
