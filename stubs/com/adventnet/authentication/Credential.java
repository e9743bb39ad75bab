package com.adventnet.authentication;

/**
 * Stand-in for the platform's Credential: who is signed in, by user id and login id.
 */
public class Credential {

    private final Long userId;
    private final Long loginId;

    public Credential(Long userId, Long loginId) {
        this.userId = userId;
        this.loginId = loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }
}
