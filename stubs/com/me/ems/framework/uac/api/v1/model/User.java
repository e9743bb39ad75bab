package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

/**
 * Stand-in for the platform's User: the signed-in user as a Principal.
 */
public class User implements Principal {

    private final Long userID;

    public User(Long userID) {
        this.userID = userID;
    }

    public Long getUserID() {
        return userID;
    }

    @Override
    public String getName() {
        return String.valueOf(userID);
    }
}
