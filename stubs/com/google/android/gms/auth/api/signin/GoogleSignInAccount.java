// Stand-in for Play services' signed-in account: id, server auth code, granted scopes.
package com.google.android.gms.auth.api.signin;

import java.util.List;

public class GoogleSignInAccount {
    private final String id;
    private final String serverAuthCode;
    final List<String> scopes;

    GoogleSignInAccount(String id, String serverAuthCode, List<String> scopes) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
        this.scopes = scopes;
    }

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
