/*
 * Connects the game to Google Play Games sign-in, Firebase authentication and Play Games
 * achievements, and passes the results to native code. One shared instance holds the sign-in
 * client and the Firebase auth object, while the activity and the authenticated flag are static.
 * setContext must run before init, because init builds the sign-in client for the stored activity
 * and then tries a silent sign-in; onResume tries again. A sign-in that succeeds, whether silent
 * or through the sign-in screen, reaches onConnected. onConnected signs in to Firebase when no
 * Firebase user exists, sends a UUID built from the Firebase uid to nativeSetUUID, marks the
 * player authenticated and loads unlocked achievements into native callbacks.
 */
package com.android.game;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;

public class KGooglePlayManager {
	public static final boolean ENABLED = true;
	
	private static final String TAG = "CaptainPlanet";

	/**
	 * Request code sent with the sign-in intent in authenticate; onActivityResult ignores results
	 * that carry any other code.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Built in init; stays null if building it throws, and then signInSilently does nothing.
	 */
	public GoogleSignInClient mGoogleSignInClient;
	/**
	 * Assigned in init; useGoogleUser and triggerGoodTimeToAuthenticate read it, so init must run
	 * before either of them.
	 */
	public FirebaseAuth mAuth;

	/**
	 * While false, logDebug writes nothing; set it to true to send every message to logcat under
	 * TAG.
	 */
	private static final boolean mDebugLog = false;
	private static KGooglePlayManager INSTANCE = null;	
	/**
	 * Set by setContext; every Play services call, listener and dialog here uses it as its
	 * activity.
	 */
	private static GameActivity ACTIVITY = null;
	/**
	 * Set to true only in onConnected once an account arrives; nothing in this class sets it back
	 * to false.
	 */
	private static boolean _isAuthenticated = false;

	private boolean _hasTriedSilent;

	//------------
	//  Static
	//
	static public void logDebug(String iMessage) {
    	if (mDebugLog)
    		Log.d(TAG, iMessage);
    }
	static public void setContext(GameActivity iActivity) {
		logDebug("KGooglePlayManager: setContext");
		ACTIVITY = iActivity;
	}
	/**
	 * Creates the instance on the first call, so static helpers can reach the instance fields
	 * through it.
	 */
	static public KGooglePlayManager sharedManager() {
		if (INSTANCE==null) INSTANCE = new KGooglePlayManager();
		return INSTANCE;
	}

	//------------
	//  CTOR 
	//
	public KGooglePlayManager() {
		logDebug("KGooglePlayManager: KGooglePlayManager");
	}
	public void onCreate(Bundle savedInstanceState) {
		logDebug("KGooglePlayManager: onCreate");
    }
	public void onStart() {
		logDebug("KGooglePlayManager: onStart");
    }
	public void onResume() {
    	logDebug("KGooglePlayManager: onResume");
		// Retries the silent sign-in whenever the activity resumes, so a returning player
		// reconnects without any UI.
		signInSilently();
    }
    public void init() {
    	logDebug("KGooglePlayManager: init");
    	try {
			String default_web_client_id = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
			
			// The server auth code requested here is what firebaseAuthWithPlayGames later
			// exchanges for a Firebase credential.
			GoogleSignInOptions gso = new GoogleSignInOptions
			.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
			.requestServerAuthCode(default_web_client_id)
			.build();
			// Uses ACTIVITY, so setContext must have been called first.
			mGoogleSignInClient = GoogleSignIn.getClient(ACTIVITY, gso);
    	}
    	catch (Exception e) {
			logDebug("KGooglePlayManager: " + e.getLocalizedMessage());
    	}
    	
        // Obtained even when building the client failed, so Firebase state can still be read
        // afterward.
        mAuth = FirebaseAuth.getInstance();
		signInSilently();
    }
	public void signInSilently() {
		logDebug("KGooglePlayManager: signInSilently: " + mGoogleSignInClient);
		if (mGoogleSignInClient!=null) {
			// The listener is tied to ACTIVITY, so Play services drops it if that activity stops
			// before the task ends. A failure is only logged and shows no UI.
			mGoogleSignInClient.silentSignIn().addOnCompleteListener(ACTIVITY,new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
					if (task.isSuccessful()) {
						logDebug("KGooglePlayManager: signInSilently: success");
						onConnected(task.getResult());
					}
					else {
						logDebug("KGooglePlayManager: signInSilently: failure: " + task.getException().getLocalizedMessage());
					}
				}
			});
		}
	}
	/**
	 * The activity must forward its results here. A successful result goes to onConnected. A
	 * failure builds a message from the exception's status code and shows Play services' error
	 * dialog when one exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RC_SIGN_IN) {
            logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: " + resultCode + ", " + intent);	    		
			if (mGoogleSignInClient!=null) {
	            logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: mGoogleSignInClient: " + mGoogleSignInClient);
			}
			logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: getLastSignedInAccount: " + GoogleSignIn.getLastSignedInAccount(ACTIVITY));
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: getSignedInAccountFromIntent: " + account);	         
                onConnected(account);
            } catch (ApiException apiException) {
                int statusCode = apiException.getStatusCode();

                String message = apiException.getMessage();
                // A missing exception text becomes "empty" so the status names can be appended to
                // it.
                if (message == null || message.isEmpty()) {
                    message = "empty";
                }

                String signInStatusName = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                String gamesStatusName = GamesClientStatusCodes.getStatusCodeString(statusCode);
                
                // A name that starts with "unknown" means the lookup did not recognize the code,
                // so it is dropped.
                if (signInStatusName.indexOf("unknown")==0) signInStatusName = "";
                if (gamesStatusName.indexOf("unknown")==0) gamesStatusName = "";
                
                // If both lookups give the same name it is added once. Two different non-empty
                // names are joined by a newline. If both names were cleared, the message is
                // unchanged.
                if (signInStatusName.contentEquals(gamesStatusName))
                	message += signInStatusName;
                else {
                	message += signInStatusName;
                	if ((signInStatusName.length()>0) && (gamesStatusName.length()>0)) message += "\n";	// add new line if there is something to concat
                	message += gamesStatusName;
                }
				logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: error: " + apiException.getLocalizedMessage());
				logDebug("KGooglePlayManager: onActivityResult: RC_SIGN_IN: errorCode: " + apiException.getStatusCode());
       			// The sign-in request code is reused as the error dialog's request code. There is
       			// no dialog (null) for codes Play services does not handle, such as a cancel.
       			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(ACTIVITY,statusCode,requestCode);
       			if (errorDialog!=null) errorDialog.show(); 
            }        	
		}
	}
    /**
     * A null account skips Firebase, the flag and the achievement load, but IabManager is told of
     * the sign-in in every case.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
    	logDebug("KGooglePlayManager: onConnected: " + googleSignInAccount);
    	
    	if (googleSignInAccount!=null) {                      
    		useGoogleUser(googleSignInAccount);
    		_isAuthenticated = true;
            loadAchievements();
    	}
    	
    	IabManager.sharedManager().onSignedIn();
	}
  	 
	//-----------------------------------------------------------------------------
	// Firebase related:
  	private void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
    	logDebug("KGooglePlayManager: firebaseAuthWithPlayGames: " + acct + ", " + acct.getId());
    	
    	// Needs the server auth code that init requested. On success the new current user goes to
    	// useFirebaseUser; on failure the player sees a short toast.
    	AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        mAuth.signInWithCredential(credential)
        .addOnCompleteListener(ACTIVITY, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    logDebug("KGooglePlayManager: firebaseAuthWithPlayGames: signInWithCredential: success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    useFirebaseUser(user);
                } else {
    				logDebug("KGooglePlayManager: firebaseAuthWithPlayGames: signInWithCredential: failure: " + task.getException().getLocalizedMessage());
                    Toast.makeText(ACTIVITY, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }                    
            }
        });

  	}  
  	/**
  	 * Reuses an existing Firebase session, so the Play Games credential is exchanged only when no
  	 * Firebase user is signed in.
  	 */
  	private void useGoogleUser(GoogleSignInAccount googleUser) {
		FirebaseUser firebaseUser = mAuth.getCurrentUser();
		if (firebaseUser==null) {
			firebaseAuthWithPlayGames(googleUser);
		}
		else {
			useFirebaseUser(firebaseUser);
		}
  	}
  	private void useFirebaseUser(FirebaseUser user) {
  		logDebug("KGooglePlayManager: useFirebaseUser: user: " + user);
  		String uid = user.getUid();
  		// The hash of the uid gives native code a stable id. The next step inserts dashes in an
  		// 8-4-4-4-12 pattern only when the hash is 32 to 35 characters long. For example,
  		// 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef, and any
  		// characters after the 32nd are dropped. Hashes of other lengths pass through unchanged.
  		String uuid = PlatformUtils.md5(uid);
		// format the md5 hex digest as a UUID string
		if ((uuid.length() >= 32) && (uuid.length() < 36))
			uuid=uuid.substring(0,8)+"-"+uuid.substring(8,12)+"-"+uuid.substring(12,16)+"-"+uuid.substring(16,20)+"-"+uuid.substring(20,32);
  		logDebug("KGooglePlayManager: useFirebaseUser: uid: " + uid);
  		logDebug("KGooglePlayManager: useFirebaseUser: uuid: " + uuid);
  		nativeSetUUID(uuid);
    }
   	/**
   	 * Returns true only when the account holds the games_lite scope. Any exception thrown by the
   	 * check is logged and gives false.
   	 */
   	public static boolean isGoogleUserOk(GoogleSignInAccount user) {
   		boolean result = false;
		try {
	   		boolean hasPermissions = GoogleSignIn.hasPermissions(user,new Scope("https://www.googleapis.com/auth/games_lite"));
			logDebug("KGooglePlayManager: isGoogleUserOk: hasPermissions: " + hasPermissions);
			if (hasPermissions) result = true;
		}
		catch (Exception e) {
			logDebug("KGooglePlayManager: isGoogleUserOk: e: " + e.getLocalizedMessage());
		}
   		return result;
   	}
  	

  	//-----------------------------------------------------------------------------
  	// Authentication:
  	public static void authenticate() {
		// Opens the interactive sign-in screen; its result comes back through onActivityResult
		// with RC_SIGN_IN.
		ACTIVITY.startActivityForResult(sharedManager().mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}
	public static boolean isConnected() {
		logDebug("KGooglePlayManager: isConnected");
		// Always returns false; callers that need the sign-in state should use isAuthenticated.
		return false;
	}
	public static boolean isAuthenticated() {
		logDebug("KGooglePlayManager: isAuthenticated");
		return _isAuthenticated;
	}

	/**
	 * Uses the cached account when it already has the games scope and falls back to the
	 * interactive screen otherwise. This path calls useGoogleUser directly, so it neither sets the
	 * authenticated flag nor loads achievements; only onConnected does that.
	 */
	public static void triggerGoodTimeToAuthenticate() {
		logDebug("KGooglePlayManager: triggerGoodTimeToAuthenticate");
		GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ACTIVITY);
		logDebug("KGooglePlayManager: triggerGoodTimeToAuthenticate: lastSignedInAccount: " + lastSignedInAccount);
		FirebaseUser firebaseUser = sharedManager().mAuth.getCurrentUser();
		logDebug("KGooglePlayManager: triggerGoodTimeToAuthenticate: firebaseUser: " + firebaseUser);
		if (isGoogleUserOk(lastSignedInAccount)) {
			// The cached account has no server auth code, so Firebase sign-in takes the fresh
			// account of a silent sign-in.
			if (firebaseUser==null && lastSignedInAccount.getServerAuthCode()==null)
				sharedManager().signInSilently();
			else
				sharedManager().useGoogleUser(lastSignedInAccount);			
		} else {
			authenticate();
		}
	}

	//-----------------------------------------------------------------------------
  	// AchievementsManager:
   public static void reportAchievement(String serverID,boolean isToShowNotification) {
        logDebug("KGooglePlayManager: reportAchievement: " + serverID);
        	GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ACTIVITY);
        	if (lastSignedInAccount==null) {
        		logDebug("KGooglePlayManager: account null");
        	}
        	else {
    	        // With isToShowNotification set, the game view becomes the popup host for the
    	        // unlock banner; otherwise a null view is passed.
    	        if (isToShowNotification)
                    Games.getGamesClient(ACTIVITY, lastSignedInAccount).setViewForPopups(GameActivity.INSTANCE.mView);
    	        else
                    Games.getGamesClient(ACTIVITY, lastSignedInAccount).setViewForPopups(null);
                
               Games.getAchievementsClient(ACTIVITY, lastSignedInAccount)
    	                .unlockImmediate(serverID)
    	                .addOnCompleteListener(new OnCompleteListener<Void>() {
    	                    @Override
    	                    public void onComplete(@NonNull Task<Void> task) {
    	                        logDebug("KGooglePlayManager: on achievement complete");
    	                    }
    	                })
    	                .addOnFailureListener(new OnFailureListener() {
    	                    @Override
    	                    public void onFailure(@NonNull Exception e) {
    	                        logDebug("KGooglePlayManager: on achievement failed with ["+e.toString()+"]");
    	                    }
    	                });
        	}      		
    }
	/**
	 * Without a cached account it starts the sign-in flow instead, and the list is not opened
	 * automatically once sign-in ends.
	 */
	public static void showAchievementList() {
		logDebug("KGooglePlayManager: showAchievements");
		GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ACTIVITY);
		if (lastSignedInAccount==null) {
			logDebug("KGooglePlayManager: account null");
			triggerGoodTimeToAuthenticate();
		}
		else {
			Games.getAchievementsClient(ACTIVITY, lastSignedInAccount)
			.getAchievementsIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					// onActivityResult in this class ignores this request code, because it handles
					// only RC_SIGN_IN.
					ACTIVITY.startActivityForResult(intent, 13311772);
				}
			});
		}
    }
	/**
	 * Called from onConnected after a sign-in. load(false) lets Play services answer from cached
	 * data instead of forcing a reload from the server.
	 */
	private void loadAchievements() {
		logDebug("KGooglePlayManager: loadAchievements");
		GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ACTIVITY);
		if (lastSignedInAccount==null) {
			logDebug("KGooglePlayManager: account null");
		}
		else {
			Games.getAchievementsClient(ACTIVITY, lastSignedInAccount)
			.load(false)
			.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
				@Override
				public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
				    logDebug("KGooglePlayManager: on achievement load complete");
				    // onComplete also runs for a failed load, but onSuccessTask runs the
				    // continuation only on success, so the buffer code never sees a failed task.
				    task	.onSuccessTask(new SuccessContinuation<AnnotatedData<AchievementBuffer>, Object>() {
		                        @Override
		                        @NonNull
		                        public Task<Object> then(
		                                @Nullable AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData)
		                                throws Exception {
		                            AchievementBuffer achievementBuffer =
		                                    achievementBufferAnnotatedData.get();

		                            for (Achievement achievement : achievementBuffer) {
		                                logDebug("KGooglePlayManager: achievement loaded ["+achievement.getState()+"] ["+achievement.getAchievementId()+":"+achievement.getName()+"]");
		                            	// Only unlocked achievements are reported, one native call
		                            	// per id.
		                            	if (achievement.getState()==Achievement.STATE_UNLOCKED) {
		                            		KGooglePlayManager.onAchievementLoad(achievement.getAchievementId());
		                            	}
		                            }
		                            // The buffer is released only after the loop, because each
		                            // Achievement read in the loop comes from it.
		                            // onAchievementLoadFinished then fires once per successful
		                            // load, but not after a failure.
		                            achievementBuffer.release();
		                            KGooglePlayManager.onAchievementLoadFinished();        
								    logDebug("KGooglePlayManager: on achievement load success");

		                            return null;
		                        }
		                    });				    
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				// A failed load is only logged, and native code gets no finished callback for it.
				@Override
				public void onFailure(@NonNull Exception e) {
				    // handle task failure
				    logDebug("KGooglePlayManager: on achievement load failed");
				}
			});
		}
    }
	//-----------------------------------------------------------------------------
  	// Native interfaces:
    public native static void nativeSetUUID(String inUUID);
    /**
     * Receives the id of each unlocked achievement during loadAchievements.
     */
    public static native void onAchievementLoad(String iId);
    public static native void onAchievementLoadFinished();
}
