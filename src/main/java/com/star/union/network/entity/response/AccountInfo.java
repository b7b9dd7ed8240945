package com.star.union.network.entity.response;

/**
 * The account the game's login hands in.
 */
public class AccountInfo {
    private Long account_id;

    public Long getAccount_id() {
        return account_id;
    }

    public void setAccount_id(Long account_id) {
        this.account_id = account_id;
    }
}
