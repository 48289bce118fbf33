/*
 * Opens the temple form in one of two ways and drives it for the tests. One way walks the home
 * screen's add menu and its notice dialog; the other places a JbEditFragment directly with
 * prepared arguments. Small helpers fill fields, read text, click views and dialog buttons, and
 * trigger a save. Each click is followed by idling the main looper, so work posted by the click
 * has run before a test asserts. saveAndReply chains save, the confirmation dialog and the wait
 * for the progress dialog to close, then hands back the message of the dialog that follows.
 */
package net.valmetro.otera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Helpers for the temple form (JbEditFragment) tests. */
public abstract class FormTest extends AppTest {

    /** New temple form, reached as a user reaches it: home screen, menu add, notice, 新規追加. */
    protected JbEditFragment form() {
        login("kukai@example.com", "hash1");
        launch();
        ((TopFragment) current()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // The positive button of the notice that the add item raises is the step that leads onto
        // the form.
        click(AlertDialog.BUTTON_POSITIVE);
        return (JbEditFragment) current();
    }

    /** The form opened with jbId and jbMap (and an incoming image path) as its code reads them. */
    protected JbEditFragment edit(int jbId, HashMap<String, Object> jbMap, String imageUri) {
        login("kukai@example.com", "hash1");
        launch();
        Bundle args = new Bundle();
        args.putInt("jbId", jbId);
        args.putSerializable("jbMap", jbMap);
        // The key is left out rather than set to null when there is no image, so the fragment sees
        // no incoming image.
        if (imageUri != null) args.putString("imageUri", imageUri);
        JbEditFragment f = new JbEditFragment();
        f.setArguments(args);
        // Adding to the back stack lets a back press pop this fragment, as it would after a
        // menu-driven open.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, f, "JbEditFragment")
                .addToBackStack(null).commit();
        return (JbEditFragment) current();
    }

    /**
     * Reads arguments as key, value pairs, and every value is stored as a String: map("jbId", "6")
     * gives {jbId=6}. An odd count throws on keyValues[i + 1].
     */
    protected static HashMap<String, Object> map(String... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }

    protected void fill(String name, int prefecture, String address) {
        text(R.id.jbNameEditText, name);
        ((Spinner) activity.findViewById(R.id.prefectureSpinner)).setSelection(prefecture);
        text(R.id.addressEditText, address);
    }

    protected void text(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    protected String text(int id) {
        // Cast to TextView so the same reader works for EditText fields and plain labels.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message() {
        // String.valueOf turns a null message into the text "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    protected static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void save(JbEditFragment f) {
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    }

    /** Saves through the confirmation and returns the message of the server reply's dialog. */
    protected String saveAndReply(JbEditFragment f) {
        save(f);
        // Waits for the confirmation itself, because the latest dialog is read each time and could
        // still be an earlier one.
        waitFor(() -> "お寺情報を保存します".equals(message()));
        click(AlertDialog.BUTTON_POSITIVE);
        // The latest dialog stops being a ProgressDialog once the reply's dialog has replaced it.
        waitFor(() -> !(dialog() instanceof ProgressDialog));
        return message();
    }
}
