package com.example.pkgextractor;

/**
 * Minimal R class reference for drawable resources.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;

        private drawable() {}
    }
}
