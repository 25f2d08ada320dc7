// Stand-in for Firebase Auth's Play Games provider: a credential from a server auth code.
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        if (serverAuthCode == null || serverAuthCode.isEmpty()) {
            throw new IllegalArgumentException("no Play Games server auth code");
        }
        return new AuthCredential(serverAuthCode);
    }
}
