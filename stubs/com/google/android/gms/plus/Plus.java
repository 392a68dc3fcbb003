package com.google.android.gms.plus;

/**
 * Stand-in for the Google+ API that the client is built with; nothing here uses it.
 */
public final class Plus {

    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "plus.login";
}
