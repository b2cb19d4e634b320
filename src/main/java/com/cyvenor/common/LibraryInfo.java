package com.cyvenor.common;

/**
 * The library's version number, sent to the back end as "env".
 */
public final class LibraryInfo {

    private static final int VERSION = 3;

    public static int getVersion() {
        return VERSION;
    }
}
