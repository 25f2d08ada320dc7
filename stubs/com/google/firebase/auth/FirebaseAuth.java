// Stand-in for Firebase Auth: one per Application keeps the current user; a Play Games sign-in's
// uid is derived from the server auth code.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static final Map<Application, FirebaseAuth> INSTANCES = new WeakHashMap<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCES.computeIfAbsent(ActivityThread.currentApplication(), a -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String code = credential.serverAuthCode;
        Log.i("FirebaseAuth", "Play Games code: " + code);
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString());
        return Task.success(new AuthResult());
    }
}
