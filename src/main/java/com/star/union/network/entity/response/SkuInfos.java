package com.star.union.network.entity.response;

import java.util.List;

/**
 * The product details handed to the game as JSON.
 */
public class SkuInfos {
    private int code;
    private String message;
    private List<StarSkuDetail> data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(List<StarSkuDetail> data) {
        this.data = data;
    }
}
