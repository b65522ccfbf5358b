/*
 * Robolectric tests that drive the keyboard service through KeyboardExample's helpers. Each test
 * starts the service against a plain text field and clicks views by their id name. It then checks
 * the field's text, the stored "launch_time" and "theme" preferences, which views show, the theme
 * key's label and the last vibration. Some tests seed those preferences first to act as a later
 * run.
 */
package ru.cd.emojiletters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The keyboard's jobs, run as the host in KeyboardExample runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nokeys")
public class EmojiLettersTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final EditText field = KeyboardExample.field();
    private EmojiLetters ime;

    private View view(String name) {
        return KeyboardExample.find(ime, name);
    }

    /**
     * Idling the main looper after every click runs any posted work before the next click or
     * assertion.
     */
    private void click(String... names) {
        for (String name : names) {
            view(name).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the length of the last vibration the shadow vibrator recorded; it is 0 before any key
     * has vibrated.
     */
    private long vibrated() {
        return shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Starts the keyboard on its first run and picks the dark theme. */
    private void startDark() {
        ime = KeyboardExample.start(field);
        click("theme_dark");
    }

    /**
     * The picker and the keys never show together: once a theme is known, the picker is gone and
     * the theme key's label tells which theme is active.
     */
    private void assertKeysShow(String themeKey) {
        assertEquals(View.GONE, view("theme_switcher").getVisibility());
        assertEquals(View.VISIBLE, view("pager_frame").getVisibility());
        assertEquals(themeKey, ((Button) view("keyInfo")).getText().toString());
    }

    @Test
    public void firstRunShowsThePickerAndAChoiceStoresItsTheme() {
        ime = KeyboardExample.start(field);
        // The first start counts itself as launch 1 and, with no saved theme, shows only the
        // picker.
        assertEquals(1, prefs.getInt("launch_time", 0));
        assertEquals(View.VISIBLE, view("theme_switcher").getVisibility());
        assertEquals(View.GONE, view("pager_frame").getVisibility());
        click("theme_light");
        assertEquals("LIGHT", prefs.getString("theme", null));
        assertKeysShow("\uD83C\uDF1A");
    }

    @Test
    public void laterRunCountsItselfAndShowsTheSavedTheme() {
        // Seeding launch 4 with a saved theme skips the picker and raises the count to 5.
        prefs.edit().putInt("launch_time", 4).putString("theme", "LIGHT").commit();
        ime = KeyboardExample.start(field);
        assertEquals(5, prefs.getInt("launch_time", 0));
        assertKeysShow("\uD83C\uDF1A");
    }

    @Test
    public void keysTypeInOrderAndDeleteRemovesTheLast() {
        startDark();
        assertEquals(0, vibrated());
        click("keyQ", "keyE", "keySpace");
        assertEquals(88, vibrated());
        // After Q, E and the space key the field ends in four spaces. Two deletes take it back to
        // Q's symbol and its space, so one delete removes a key's whole output rather than one
        // character.
        assertEquals("\uD83C\uDDF6 \uD83C\uDDEA    ", field.getText().toString());
        click("keyDelete", "keyDelete");
        assertEquals("\uD83C\uDDF6 ", field.getText().toString());
    }

    @Test
    public void swipeUpShowsTheSecondPageWhoseKeysTypeAndDelete() {
        startDark();
        KeyboardExample.swipe(view("pager"), true);
        assertEquals(1, ((VerticalViewPager) view("pager")).getCurrentItem());
        // keyMore1's output is several chars long, yet the last delete still empties the field, so
        // second-page deletes also go by key output.
        click("keyMore1", "keyMore11", "keyMore14");
        assertEquals("1\u20E3\uFE0F \uD83C\uDF1A \u2753 ", field.getText().toString());
        click("keyDelete", "keyDelete");
        assertEquals("1\u20E3\uFE0F ", field.getText().toString());
        click("keyDelete");
        assertEquals("", field.getText().toString());
        KeyboardExample.swipe(view("pager"), false);
        assertEquals(0, ((VerticalViewPager) view("pager")).getCurrentItem());
    }

    @Test
    public void okSendsDone() {
        // A one-slot array lets the lambda record the action id it receives.
        int[] action = {0};
        field.setOnEditorActionListener((v, id, event) -> {
            action[0] = id;
            return true;
        });
        startDark();
        click("keyOk");
        assertEquals(EditorInfo.IME_ACTION_DONE, action[0]);
    }

    @Test
    public void infoKeyShowsHelpUntilOk() {
        startDark();
        click("keyCopy");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ime.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(ime.getString(R.string.toast), shadowOf(dialog).getMessage().toString());
        // The looper is idled so the dismissal from the positive button takes effect before the
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void themeKeyFlipsTheThemeAndHoldingItDoesNot() {
        startDark();
        assertEquals("DARK", prefs.getString("theme", null));
        assertKeysShow("\uD83C\uDF1E");
        click("keyInfo");
        assertEquals("LIGHT", prefs.getString("theme", null));
        assertKeysShow("\uD83C\uDF1A");
        // Checks that the keys are laid out with real sizes after the theme switch.
        assertTrue(view("keyMore15").getWidth() > 0);
        // The long press is consumed, since performLongClick returns true, yet the theme stays as
        // it was.
        assertTrue(view("keyInfo").performLongClick());
        assertEquals("LIGHT", prefs.getString("theme", null));
        assertKeysShow("\uD83C\uDF1A");
    }

    @Test
    public void withNoConnectionAKeyDoesNothing() {
        startDark();
        // Unbinding, then restarting with a null connection, leaves the keyboard with no input
        // connection; after that a key neither types, vibrates nor switches the theme.
        InputMethod method = ime.onCreateInputMethodInterface();
        method.unbindInput();
        method.startInput(null, new EditorInfo());
        click("keyQ", "keyInfo");
        assertEquals("", field.getText().toString());
        assertEquals(0, vibrated());
        assertEquals("DARK", prefs.getString("theme", null));
    }

    @Test
    public void unknownThemeNamesAreDark() {
        // fromName matches exact names only: lower case and null both fall back to DARK.
        assertEquals(EmojiLetters.THEME.LIGHT, EmojiLetters.THEME.fromName("LIGHT"));
        assertEquals(EmojiLetters.THEME.DARK, EmojiLetters.THEME.fromName("light"));
        assertEquals(EmojiLetters.THEME.DARK, EmojiLetters.THEME.fromName(null));
    }
}
