/*
 * Encodes strings as single-line Base64 of their UTF-8 bytes and decodes them back.
 */
package com.server.auditor.ssh.client.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns any string into plain ASCII (Base64 of its UTF-8 bytes) and back. Null stays null.
 */
public final class StringCodec {
    private StringCodec() {
    }

    public static String encode(String value) {
        // NO_WRAP leaves out line breaks; "hi" encodes to "aGk=".
        return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
