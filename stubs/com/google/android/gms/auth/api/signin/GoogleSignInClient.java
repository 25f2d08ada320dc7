// Stand-in for Play services' sign-in client: the sign-in screen, silent sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes);
    }

    /**
     * Unlike Play services, this asks no server and returns the stored account as it is.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn();
        return account != null ? Task.success(account)
                : Task.failure(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
    }
}
