/*
 * Immutable event value reporting a login state change together with a user UUID and an auth
 * string.
 */
package com.torrilia.mygui;

public class LoginEvent {
    public static final int USER_LOGIN  = 0x01;
    public static final int USER_LOGOUT = 0x02;

    public final int    miState;
    public final String mszUserUuid;
    public final String mszAuth;

    public LoginEvent(int miState) {
        this.miState = miState;
        // The state-only form stores empty strings, not null, for both identifiers.
        this.mszUserUuid = "";
        this.mszAuth = "";
    }

    public LoginEvent(int miState, String mszUserUuid, String mszAuth) {
        this.miState = miState;
        this.mszUserUuid = mszUserUuid;
        this.mszAuth = mszAuth;
    }
}
