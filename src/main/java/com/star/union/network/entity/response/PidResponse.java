package com.star.union.network.entity.response;

import java.util.List;

/**
 * The backend's mapping of the game's product ids to the store's ids.
 */
public class PidResponse {
    private List<Product> product_ids;

    public List<Product> getProduct_ids() {
        return product_ids;
    }
}
