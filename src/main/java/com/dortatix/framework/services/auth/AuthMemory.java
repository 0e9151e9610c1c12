package com.dortatix.framework.services.auth;

import java.util.Date;

/**
 * The access token that Auth got, kept in memory for this run only.
 */
public class AuthMemory {
    private static AuthMemory instance;

    private final String token;
    /** When the token expires, in seconds since the epoch. */
    private final long expiry;

    private AuthMemory(String token, long expiry) {
        this.token = token;
        this.expiry = expiry;
    }

    /** The stored token, or null when there is none. */
    public static synchronized AuthMemory getInstance() {
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /** Stores a token that expires expiresIn seconds from now. */
    public static synchronized void initialize(String token, long expiresIn) {
        instance = new AuthMemory(token, new Date().getTime() / 1000 + expiresIn);
    }

    public String getToken() {
        return token;
    }

    public long getExiry() {
        return expiry;
    }
}
