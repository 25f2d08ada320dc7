// Stand-in for Firebase Auth's sign-in result (the user is FirebaseAuth's current user).
package com.google.firebase.auth;

public final class AuthResult {
}
