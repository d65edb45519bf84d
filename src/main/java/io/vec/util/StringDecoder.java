package io.vec.util;

/**
 * Stands where the app decoded a hidden string (the billing key). There is no decoder here: the
 * input comes back unchanged, and the billing stand-in needs no key.
 */
public class StringDecoder {

    public static String decode(String encoded, int seed) {
        return encoded;
    }
}
