/*
 * Defines two sign-in API descriptors, public and internal, each pairing a name with its own
 * client builder and client key, plus profile and email scopes.
 */
package com.misadex;

import com.google.android.gms.common.api.Scope;

public abstract class SignInConstants {
    public static final ApiSpec.ClientKey API_CLIENT_KEY = new ApiSpec.ClientKey();
    public static final ApiSpec.ClientKey INTERNAL_CLIENT_KEY = new ApiSpec.ClientKey();
    public static final ApiSpec.AbstractClientBuilder API_CALLBACKS = new ClientBuilder();
    public static final ApiSpec.AbstractClientBuilder INTERNAL_CALLBACKS = new InternalClientBuilder();
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");
    /**
     * Must stay below API_CALLBACKS and API_CLIENT_KEY, because static fields initialize in
     * textual order and would still be null here otherwise.
     */
    public static final ApiSpec API = new ApiSpec("SignIn.API", API_CALLBACKS, API_CLIENT_KEY);

    public static final ApiSpec INTERNAL_API = new ApiSpec("SignIn.INTERNAL_API", INTERNAL_CALLBACKS, INTERNAL_CLIENT_KEY);
}
