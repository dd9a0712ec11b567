/*
 * Opens each kind of page dialog, presses its controls and checks the javascript callback it
 * sends. The kinds are alerts, choices, password input, the slider dialog, the native list, the
 * image toast, fan mail and the colour picker. Dialogs appear through the main looper, so each
 * show call is followed by idle before the dialog is looked up. The static helpers search a
 * dialog's view tree: find collects matches of a type, tap locates a label's clickable owner, and
 * first takes the earliest match.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 5 (dialogs), 6 (native list), 7 (toast), 28 (fan mail, colour). */
public class DialogsTest extends WebAppTestBase {

    /**
     * Pre-order: the view is tested before its children, so the outermost match comes first in the
     * list it returns.
     */
    static <T extends View> ArrayList<T> find(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    // the clickable view holding this text
    static View tap(Dialog d, String text) {
        for (TextView tv : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (text.contentEquals(tv.getText())) {
                View v = tv;
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                return v;
            }
        }
        // Fails with the missing text named, so a label absent from the dialog is obvious.
        throw new AssertionError("no " + text);
    }

    static <T extends View> T first(Dialog d, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view of that type exists.
        return find(d.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    Dialog fragmentDialog(String tag) {
        // The slider dialog and the colour picker are dialog fragments, so they are reached by tag
        // instead of through ShadowDialog.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void alertsChoicesAndInput() {
        page.showAlertWithTitle("one<br />two", "Hi");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The <br /> in the message becomes a line break.
        assertEquals("one\ntwo", shadowOf(alert).getMessage().toString());
        assertEquals("Hi", shadowOf(alert).getTitle().toString());

        page.showChoice("Sure?", "Yes", "No");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button maps to wacChoice1 and, below, the negative one to wacChoice2.
        assertEquals("javascript:wacChoice1();", lastPageCall());

        page.showDialog("Msg", "T", "Go", "Stop", "#FF0000", null);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:wacChoice2();", lastPageCall());

        page.inputBox("Name?", "", true);
        idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = first(input, EditText.class);
        assertTrue(et.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The input is trimmed, a single quote becomes \' and a backslash is doubled. So " it's
        // C:\new " reaches the script as 'it\'s C:\\new' inside the quoted argument.
        et.setText(" it's C:\\new ");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:wacInputReturn('it\\'s C:\\\\new')", lastPageCall());
        assertFalse(input.isShowing());
    }

    @Test
    public void dialogV4SliderAndButtons() {
        page.showDialogV4("Volume", "Set", "Apply", "Skip", null, null, "icon.png", 0, 10, 4, "4 of 10");
        idle();
        // Showing the dialog reports the starting value 4 at once, before the user moves anything.
        assertEquals("javascript:wacSliderCallback(4);", lastPageCall());
        page.setDialogSliderText("7 of 10");
        idle();
        Dialog d = fragmentDialog("dialogv4");
        // tap throws when the text is missing, so this line proves setDialogSliderText replaced
        // the label.
        tap(d, "7 of 10"); // shown
        assertEquals(View.VISIBLE, first(d, ImageView.class).getVisibility());
        // setProgress alone fires the slider callback with the new value.
        first(d, SeekBar.class).setProgress(7);
        assertEquals("javascript:wacSliderCallback(7);", lastPageCall());
        tap(d, "Skip").performClick();
        // The buttons pass the slider's current value, so Skip sends 7 along with wacChoice2.
        assertEquals("javascript:wacChoice2(7);", lastPageCall());
        assertFalse(d.isShowing());
    }

    Dialog showList() {
        // The last string argument of each item is its id. addOverflowToLastListItem hangs "Two
        // more" (id 22) on the item added just before it, "Two".
        page.beginNativeListDump();
        page.addNativeListItem("a.png", "One", null, "first", null, null, "1");
        page.addNativeListItemV4(null, "Two", "d", "second<br />line", "Go", "#FF0000", "2", 50);
        page.addOverflowToLastListItem("Two more", "22", null, null);
        page.addNativeListItem(null, "Three", null, null, null, null, "3");
        page.showNativeList("Pick", "Close");
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void nativeList() {
        // A fresh list is built for each tap, so each case starts from the same items.
        tap(showList(), "Two").performClick();
        assertEquals("javascript:wacListCallback(2);", lastPageCall());
        tap(showList(), "Two more").performClick();
        assertEquals("javascript:wacListCallback(22);", lastPageCall());
        Dialog d = showList();
        tap(d, "Close").performClick();
        // The close button reports -1, an id that no item here uses.
        assertEquals("javascript:wacListCallback(-1);", lastPageCall());
        assertFalse(d.isShowing());
    }

    @Test
    public void toastWithImageAndAction() {
        page.showToast("Deleted", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", "undo");
        idle();
        Toast t = ShadowToast.getLatestToast();
        // A toast with an image and an action is shown for LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, t.getDuration());
        assertEquals("Deleted", ((TextView) t.getView().findViewById(R.id.wac_custom_toast_text)).getText().toString());
        assertNotNull(((ImageView) t.getView().findViewById(R.id.wac_custom_toast_image)).getDrawable());
        TextView action = t.getView().findViewById(R.id.wac_custom_toast_action);
        // The action label is shown upper-cased, while the click still calls onToastActionPressed.
        assertEquals("UNDO", action.getText().toString());
        action.performClick();
        assertEquals("javascript:onToastActionPressed();", lastPageCall());
    }

    @Test
    public void fanmailAndColour() {
        page.showFanmail();
        idle();
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        first(mail, EditText.class).setText("Great app");
        mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle lets the send step start the email activity before it is read.
        idle();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The typed text travels as EXTRA_TEXT on a SENDTO intent with a mailto uri.
        assertEquals("Great app", email.getStringExtra(Intent.EXTRA_TEXT));

        page.pickColor("x");
        idle();
        Dialog d = fragmentDialog("dialog");
        for (View s : find(d.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            // Swatches carry their hex string as content description; clicking one selects it
            // before OK is pressed.
            if ("#4CAF50".contentEquals(String.valueOf(s.getContentDescription()))) s.performClick();
        }
        tap(d, "OK").performClick();
        // The chosen colour reaches the page as a quoted hex string; the "x" passed to pickColor
        // does not appear in the call.
        assertEquals("javascript:colorSelected('#4CAF50');", lastPageCall());
    }
}
