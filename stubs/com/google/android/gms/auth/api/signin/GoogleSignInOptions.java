// Stand-in for Play services' sign-in options: the scopes to ask for.
package com.google.android.gms.auth.api.signin;

import android.util.Log;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions("https://www.googleapis.com/auth/games_lite");

    final String[] scopes;

    private GoogleSignInOptions(String... scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private final GoogleSignInOptions options;

        public Builder(GoogleSignInOptions options) {
            this.options = options;
        }

        /**
         * Only logs; unlike Play services, the built options carry no server auth code request.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            Log.i("PlayGames", "server auth code for " + serverClientId);
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
