/*
 * Stands in for the system around an input method and holds the static helpers that
 * EmojiLettersTest also drives the keyboard with. start must run first; find, swipe and the state
 * printout all read views from the window that it shows. After each -Dkeys word, run idles the
 * main looper and prints the state. It then answers any alert that is showing with OK, so a dialog
 * never blocks the next word.
 */
package ru.cd.emojiletters;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: plays Android's part as the host of the keyboard, with Robolectric as the device. It
 * starts the service from the real manifest and resources, binds an app's text field to it and
 * shows its window, then clicks the keys named in -Dkeys and prints what the keyboard did:
 * mvn -q test -Dtest=KeyboardExample -Dkeys="theme_dark keyH keyI keySpace"
 * A word is a view id of the layouts, hold:NAME long-presses it, and up or down swipe the pager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class KeyboardExample {

    /** Binds the field to a new keyboard service and shows the keyboard's window. */
    static EmojiLetters start(EditText field) {
        // Android grants these at install; without them the analytics library turns itself off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Shows the analytics hits where -Drobolectric.logging=stdout is set.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        // setupService runs the service's creation. The field's connection is bound first and then
        // started with the same EditorInfo, which onCreateInputConnection filled in from the
        // field's settings.
        EmojiLetters ime = Robolectric.setupService(EmojiLetters.class);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        InputMethod method = ime.onCreateInputMethodInterface();
        method.bindInput(new InputBinding(connection, null, 0, 0));
        method.startInput(connection, info);
        // Robolectric can't attach an input method's window to a display: give it a token.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        // Idling afterwards lets layout and posted work finish before callers look up views.
        ime.showWindow(true);
        shadowOf(Looper.getMainLooper()).idle();
        return ime;
    }

    /**
     * The field lives in a started activity, so it has a window and a context like an app's field.
     */
    static EditText field() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText field = new EditText(activity);
        activity.setContentView(field);
        return field;
    }

    /** The keyboard's view with the given id name, as the window shows it now. */
    static View find(EmojiLetters ime, String name) {
        // getIdentifier gives 0 for a name the resources lack, so such a name finds no view and
        // returns null.
        int id = ime.getResources().getIdentifier(name, "id", ime.getPackageName());
        // ime.getWindow() is the input method's dialog; its platform window's decor view holds the
        // keyboard layout.
        return ime.getWindow().getWindow().getDecorView().findViewById(id);
    }

    /** Drags a finger along the pager, up or down, as a person swipes. */
    static void swipe(View pager, boolean up) {
        long time = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        // The drag covers 80% of the height in five equal moves 10 ms apart, starting near the far
        // edge. For a 400 px pager, up starts at 360 and steps by -64 to 40. VerticalViewPager
        // swaps the axes, so ViewPager sees a horizontal drag.
        float from = up ? pager.getHeight() * 0.9f : pager.getHeight() * 0.1f;
        float step = (up ? -pager.getHeight() : pager.getHeight()) * 0.8f / 5;
        // Dispatching from the top lets the pager's intercept and touch handlers see the whole
        // gesture.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, from + 5 * step, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        EditText field = field();
        // The listener prints the action, so the Done that the OK key sends shows in the output.
        field.setOnEditorActionListener((view, action, event) -> {
            System.out.println("  the field got the editor action " + action + (action == EditorInfo.IME_ACTION_DONE ? " (Done)" : ""));
            return true;
        });
        EmojiLetters ime = start(field);
        Vibrator vibrator = (Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE);
        print(ime, field, vibrator);
        // An empty or missing property splits into one empty word, which is skipped.
        for (String word : System.getProperty("keys", "").trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            System.out.println("> " + word);
            if (word.equals("up") || word.equals("down")) {
                swipe(find(ime, "pager"), word.equals("up"));
            } else if (word.startsWith("hold:")) {
                // "hold:" is five characters long, so the rest of the word is the view name.
                find(ime, word.substring(5)).performLongClick();
            } else {
                find(ime, word).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            print(ime, field, vibrator);
            // Only a dialog that is still showing is handled, so one closed after an earlier word
            // is not reported again.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("  dialog \"" + shown.getTitle() + "\": " + shown.getMessage());
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("  pressed OK; the dialog " + (dialog.isShowing() ? "still shows" : "closed"));
            }
        }
    }

    private static void print(EmojiLetters ime, EditText field, Vibrator vibrator) {
        VerticalViewPager pager = (VerticalViewPager) find(ime, "pager");
        System.out.println("  field: \"" + field.getText() + "\"");
        // Page 0 holds the letter keys; any other index is reported as the second page.
        System.out.println("  page: " + (pager.getCurrentItem() == 0 ? "letters" : "numbers and symbols")
                + ", theme picker " + shows(find(ime, "theme_switcher"))
                + ", keys " + shows(find(ime, "pager_frame"))
                + ", theme key " + ((Button) find(ime, "keyInfo")).getText()
                + ", last vibration " + shadowOf(vibrator).getMilliseconds() + " ms");
    }

    private static String shows(View view) {
        return view.getVisibility() == View.VISIBLE ? "shows" : "hidden";
    }
}
