package com.fenvidex.leonardravenhillsermons;

/**
 * A push token with the user it belongs to, stored under "tokens".
 */
public class PushToken {
    public String userId;
    public String token;

    public PushToken() {
    }

    public PushToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
