// Stand-in for Play services' sign-in; the last signed-in account outlives the activity and is kept
// per Application (each test has its own under Robolectric).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class GoogleSignIn {
    // The sign-in screen's intent action; its result's extras: the chosen account's id and server
    // auth code, and the granted scopes (String[], as the sign-in intent requests them).
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    public static final String EXTRA_SCOPES = "scopes";

    private static final Map<Application, GoogleSignInAccount> LAST = new WeakHashMap<>();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    // The cached account lacks the server auth code, which only a sign-in (silent or through the
    // screen) hands out.
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        GoogleSignInAccount account = signedIn();
        return account == null ? null : new GoogleSignInAccount(account.getId(), null, account.scopes);
    }

    static GoogleSignInAccount signedIn() {
        return LAST.get(ActivityThread.currentApplication());
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        Log.i("PlayGames", "sign-in result: account " + id);
        if (id == null) {
            return Task.failure(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String[] scopes = data.getStringArrayExtra(EXTRA_SCOPES);
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_SERVER_AUTH_CODE),
                scopes == null ? Arrays.asList() : Arrays.asList(scopes));
        LAST.put(ActivityThread.currentApplication(), account);
        return Task.success(account);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return Arrays.stream(scopes).allMatch(s -> account.scopes.contains(s.getScopeUri()));
    }
}
