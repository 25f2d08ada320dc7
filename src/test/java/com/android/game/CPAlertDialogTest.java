/*
 * Checks how the two-button and one-button alerts feed the engine and track their alert type.
 * answerCancel shows a two-button alert of a given type, clicks one button, and returns only the
 * engine calls logged after the click. The test can then compare exact call lists. The second test
 * shows that alerts raised before the activity is set are dropped. It also shows that confirming a
 * one-button alert puts the stored type back to UNKNOWN.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CPAlertDialogTest extends GameTest {
    /**
     * The dialog API takes the alert type as an int, so the enum's ordinal is what gets passed.
     */
    static final int OVERWRITE = CPAlertType.OVERWRITE_WARNING.ordinal();

    static AlertDialog latest() {
        // Idling first runs any work posted to the main thread, so a dialog that is shown there
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> answerCancel(int type, int button) {
        // Marks where the engine log ends now, so the result holds only what this one answer
        // caused.
        int before = engine().size();
        CPAlertDialog.showAlertCancel("t", "m", "ok", "no", type);
        AlertDialog dialog = latest();
        dialog.getButton(button).performClick();
        // The return value is ignored; this idles the looper again so the dismissal runs before
        // isShowing is checked.
        latest();
        assertFalse(dialog.isShowing());
        // For example, if the engine log had 40 entries and the click adds one, this returns just
        // index 40.
        return engine().subList(before, engine().size());
    }

    @Test
    public void overwriteWarningAnswerReachesTheEngine() throws Exception {
        start();
        // The positive button of an overwrite warning maps to the continue call and the negative
        // button to the cancel call, one engine call each.
        assertEquals(List.of("IAMMessageManagerBridgeJNI.cloudContinueOverwrite"), answerCancel(OVERWRITE, DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("IAMMessageManagerBridgeJNI.cloudCancelOverwrite"), answerCancel(OVERWRITE, DialogInterface.BUTTON_NEGATIVE));
        int other = CPAlertType.INTERNET_PROBLEM.ordinal();
        // Any other type sends nothing to the engine for either button.
        assertEquals(List.of(), answerCancel(other, DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of(), answerCancel(other, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void alertOkShowsOnlyOnceTheActivityIsSetAndItsOkResetsTheType() throws Exception {
        CPAlertDialog.showAlertOK("t", "m", "ok", OVERWRITE);
        CPAlertDialog.showAlertCancel("t", "m", "ok", "no", OVERWRITE);
        // The @Before step clears the main activity, so neither alert can show yet and no dialog
        // exists.
        assertNull(latest());

        start();
        CPAlertDialog.showAlertOK("t", "m", "ok", CPAlertType.SAVE_CORRUPT.ordinal());
        AlertDialog dialog = latest();
        // A one-button alert can't be dismissed by back or an outside tap, so only its button ends
        // it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(CPAlertType.SAVE_CORRUPT.ordinal(), CPAlertDialog.getAlertType());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latest();
        assertFalse(dialog.isShowing());
        // Pressing OK puts the stored type back to UNKNOWN.
        assertEquals(CPAlertType.UNKNOWN.ordinal(), CPAlertDialog.getAlertType());
    }
}
