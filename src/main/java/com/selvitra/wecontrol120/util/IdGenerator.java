package com.selvitra.wecontrol120.util;

import java.util.Random;

/**
 * Makes the short alphanumeric ids that tag an SMS batch: the id comes back in the sms_ID extra of
 * the send result, and the request commands (DEVIO, DEVUSERS, ...) carry it as the reply key.
 */
public class IdGenerator {

    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();

    public static String generate(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return id.toString();
    }
}
