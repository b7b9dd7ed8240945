/*
 * Answers loadSkuIds: the parsed mapping, possibly null, or a code and message.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.PidResponse;

public interface OnQuerySkuListener {
    void result(PidResponse pidResponse);

    void failed(int code, String message);
}
