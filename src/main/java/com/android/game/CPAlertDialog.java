/*
 * Shows native alert dialogs on the UI thread for game code and records which alert is up as a
 * CPAlertType ordinal. setMainActivity must be called first; until then both show methods return
 * without doing anything. On the overwrite warning, the buttons report the player's choice back
 * through IAMMessageManagerBridgeJNI. The OK-only alert clears the recorded type when it is
 * dismissed.
 */
package com.android.game;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class CPAlertDialog {

    private static CPAlertDialog INSTANCE = null;
    private static GameActivity MAIN_ACTIVITY = null;
    /**
     * Kept as an int because callers pass ordinals; UNKNOWN means no alert is recorded.
     */
    private static int _alertType = CPAlertType.UNKNOWN.ordinal();

    public static CPAlertDialog sharedManager() {
        INSTANCE = (INSTANCE != null) ? INSTANCE : new CPAlertDialog();

        return INSTANCE;
    }

    public static GameActivity getMainActivity() {
        return MAIN_ACTIVITY;
    }

    public static void setMainActivity(GameActivity instance) {
        MAIN_ACTIVITY = instance;
    }

    public static void setAlertType(int pType) {
        _alertType = pType;
    }

    public static int getAlertType() {
        return _alertType;
    }

    public static void resetAlertType() {
        _alertType = CPAlertType.UNKNOWN.ordinal();
    }

    public static void showAlertCancel(final String title, final String message, final String _ok, final String _cancel, final int promptType){
        if (MAIN_ACTIVITY == null) {
            return;
        }

        // Dialogs must be built and shown on the UI thread, so the work is posted there from
        // whatever thread called.
        GameActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CPAlertDialog.getMainActivity());
                dialogBuilder.setMessage(message).setTitle(title);
                dialogBuilder.setCancelable(true);
                // Recorded before showing, so getAlertType reports this prompt while it is
                // visible; neither button here resets it.
                CPAlertDialog.setAlertType(promptType);

                dialogBuilder.setPositiveButton(_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Only the overwrite warning triggers a native callback; for other prompt
                        // types the button just closes the dialog.
                        if (promptType == CPAlertType.OVERWRITE_WARNING.ordinal()) {
                            IAMMessageManagerBridgeJNI.cloudContinueOverwrite();
                        }
                    }
                });

                dialogBuilder.setNegativeButton(_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Cancelling the overwrite warning tells native code to abandon the cloud
                        // overwrite.
                        if (promptType == CPAlertType.OVERWRITE_WARNING.ordinal()) {
                            IAMMessageManagerBridgeJNI.cloudCancelOverwrite();
                        }
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    public static void showAlertOK(final String title, final String message, final String _ok, final int promptType){
        if (MAIN_ACTIVITY == null){
            return;
        }

        GameActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CPAlertDialog.getMainActivity());
                dialogBuilder.setMessage(message).setTitle(title);
                // Not cancelable, so pressing OK is the only way out and the reset below runs on
                // every dismissal.
                dialogBuilder.setCancelable(false);
                CPAlertDialog.setAlertType(promptType);

                dialogBuilder.setPositiveButton(_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CPAlertDialog.resetAlertType();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

    }
}
