/*
 * Shows the confirm dialog twice on a plain activity and checks its texts, which button gets
 * focus, and that each button closes the dialog and runs only its own action. In these two calls
 * the last argument of show picks the initial focus: true puts it on dialogOk, false on
 * dialogCancel.
 */
package com.gartarix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.gartarix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvarConfirmDialogTest {

    @Test
    public void eachButtonClosesTheDialogAndRunsItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Kept across both dialogs, so the final check also proves the first dialog's action did
        // not run again.
        List<String> ran = new ArrayList<>();

        TvarConfirmDialog.show(activity, "Titulo", "Mensaje", "No", "Si",
                () -> ran.add("no"), () -> ran.add("si"), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Titulo", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Mensaje", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        assertEquals("No", ((TextView) dialog.findViewById(R.id.dialogCancel)).getText().toString());
        // Idling the main looper lets posted work, such as a focus request, run before focus is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.findViewById(R.id.dialogOk).isFocused());
        dialog.findViewById(R.id.dialogOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("si"), ran);

        TvarConfirmDialog.show(activity, "Titulo", "Mensaje", "No", "Si",
                () -> ran.add("no"), () -> ran.add("si"), false);
        // getLatestDialog now returns the second dialog, since the first was dismissed by its
        // click.
        Dialog second = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.findViewById(R.id.dialogCancel).isFocused());
        second.findViewById(R.id.dialogCancel).performClick();
        assertFalse(second.isShowing());
        assertEquals(List.of("si", "no"), ran);
    }
}
