package de.melverel.xtransfer.util;

import java.nio.charset.StandardCharsets;

/** The login token as the bytes that are Base64-encoded for the engine. */
public class TokenEncoder {
    public static byte[] encode(String token) {
        return token.getBytes(StandardCharsets.UTF_8);
    }
}
