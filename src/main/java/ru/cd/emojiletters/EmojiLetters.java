/*
 * Runs an Android input method whose keys type emoji-style characters into the focused field.
 * onCreateInputView inflates a light or dark set of layouts, wires the keys to onClick, and places
 * the letter page and the number page in a vertical pager. onClick sends each key's label plus a
 * space to the current input connection, or handles the delete, done, space, info and theme keys
 * itself. The theme name and a launch counter live in the default shared preferences: onCreate
 * reads them, and restart re-reads the theme and rebuilds the view. On the very first launch the
 * view shows only a theme chooser, whose buttons store the choice and call restart.
 */
package ru.cd.emojiletters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EmojiLetters extends InputMethodService implements View.OnClickListener {

    private static final String TAG = EmojiLetters.class.getSimpleName(); //$NON-NLS-1$

    /**
     * Obtained in onCreate; used for the 88 ms buzz after each key that onClick handles.
     */
    private Vibrator vibrator;

    /**
     * Replaced every time the input view is built; it holds the letter page at position 0 and the
     * number page at position 1.
     */
    private VerticalViewPager.MainPagerAdapter pagerAdapter = null;
    /**
     * Assigned at the end of onCreateInputView, which runs before any of the listeners set up
     * there can fire, so the click handlers find it set.
     */
    private Tracker mTracker;
    /**
     * Assigned in onCreate before anything reads it; holds the "theme" string and the
     * "launch_time" int.
     */
    private SharedPreferences sPref;

    /**
     * Stays DARK unless applyTheme runs, so on the first launch, when onCreate skips applyTheme,
     * the view is built from the dark layouts.
     */
    private THEME theme = THEME.DARK;
    /**
     * Holds -1 until onCreate replaces it with the stored count. A value of 0 marks the first
     * creation and shows the theme chooser; restart adds one, so after a choice the full keyboard
     * appears.
     */
    private int launch_time = -1;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateInputView() {

        LinearLayout main;
        LinearLayout numeric;
        LinearLayout keyboard;

        // Each theme needs its own three layouts; the default branch uses the dark ones.
        switch (theme) {
            case LIGHT:
                main = (LinearLayout) getLayoutInflater().inflate(R.layout.main_white, null);
                numeric = (LinearLayout) getLayoutInflater().inflate(R.layout.numeric_white, null);
                keyboard = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_white, null);
                break;
            case DARK:
                main = (LinearLayout) getLayoutInflater().inflate(R.layout.main_black, null);
                numeric = (LinearLayout) getLayoutInflater().inflate(R.layout.numeric_black, null);
                keyboard = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_black, null);
                break;
            default:
                main = (LinearLayout) getLayoutInflater().inflate(R.layout.main_black, null);
                numeric = (LinearLayout) getLayoutInflater().inflate(R.layout.numeric_black, null);
                keyboard = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_black, null);
                break;
        }

        VerticalViewPager pager = (VerticalViewPager) main.findViewById(R.id.pager);

        FrameLayout pager_frame = (FrameLayout) main.findViewById(R.id.pager_frame);
        LinearLayout tech_buttons = (LinearLayout) main.findViewById(R.id.tech_buttons);

        LinearLayout theme_switcher = (LinearLayout) main.findViewById(R.id.theme_switcher);

        // First launch: hide the pager and the control row and show only the two theme buttons.
        if (launch_time == 0) {
            pager_frame.setVisibility(View.GONE);
            tech_buttons.setVisibility(View.GONE);
            theme_switcher.setVisibility(View.VISIBLE);
            // Padding is removed so the chooser fills the keyboard area.
            main.setPadding(0, 0, 0, 0);

            Button theme_dark = (Button) main.findViewById(R.id.theme_dark);
            Button theme_light = (Button) main.findViewById(R.id.theme_light);
            theme_light.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sPref.edit();
                    // Stores the enum name, which THEME.fromName parses back with valueOf.
                    editor.putString("theme", THEME.LIGHT.toString());
                    editor.apply();

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Theme Switch")
                            .setAction("Light")
                            .build());

                    // apply() updates the in-memory preferences at once, so the applyTheme call
                    // inside restart already sees the new choice.
                    restart();

                }
            });
            theme_dark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putString("theme", THEME.DARK.toString());
                    editor.apply();

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Theme Switch")
                            .setAction("Dark")
                            .build());

                    restart();
                }
            });
        } else {
            pager_frame.setVisibility(View.VISIBLE);
            tech_buttons.setVisibility(View.VISIBLE);
            theme_switcher.setVisibility(View.GONE);
        }



        // Keys are wired in both branches, including those on pages hidden behind the chooser.
        doLetters(keyboard);
        doMore(numeric);
        doTechButtons(main);


        pagerAdapter = new VerticalViewPager.MainPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // A limit of 5 is above the two pages added below, so neither page is destroyed while
        // swiping between them.
        pager.setOffscreenPageLimit(5);

        // The order of addView sets the page order: letters first, numbers second.
        pagerAdapter.addView(keyboard);
        pagerAdapter.addView(numeric);
        pagerAdapter.notifyDataSetChanged();


        EmojiLettersApplication application = (EmojiLettersApplication) getApplication();
        // The tracker is fetched again on every build, so each restart also sends one "Keyboard"
        // screen view.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Keyboard");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        return main;
    }



    /**
     * Wires the control row. All five buttons report to onClick; the info key also gets a
     * long-press action.
     */
    private void doTechButtons(LinearLayout main) {
        Button keyOk = (Button) main.findViewById(R.id.keyOk);
        keyOk.setText("\uD83D\uDC4C");
        keyOk.setOnClickListener(this);

        Button keyCopy = (Button) main.findViewById(R.id.keyCopy);
        keyCopy.setOnClickListener(this);
        keyCopy.setText("\u2139\uFE0F");

        Button keyDelete = (Button) main.findViewById(R.id.keyDelete);
        keyDelete.setText("\uD83D\uDD19");
        keyDelete.setOnClickListener(this);

        Button keySpace = (Button) main.findViewById(R.id.keySpace);
        keySpace.setText(R.string.Space);
        keySpace.setOnClickListener(this);

        Button keyInfo = (Button) main.findViewById(R.id.keyInfo);
        // The info key's label depends on the theme; the default branch keeps the label from the
        // layout.
        switch (theme) {
            case LIGHT:
                keyInfo.setText("\uD83C\uDF1A");
                break;
            case DARK:
                keyInfo.setText("\uD83C\uDF1E");
                break;
            default:

                break;
        }

        keyInfo.setOnClickListener(this);

        keyInfo.setLongClickable(true);
        // A long press opens the system keyboard picker. Returning true consumes the event, so the
        // theme toggle in onClick does not also run.
        keyInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showInputMethodPicker();
                return true;
            }
        });
    }

    /**
     * Labels each letter key with a two-unit surrogate pair and routes it to onClick. The default
     * branch of onClick commits that label, and the delete key relies on it being two units long.
     */
    private void doLetters(LinearLayout keyboard) {
        Button keyQ = (Button) keyboard.findViewById(R.id.keyQ);
        keyQ.setText("\uD83C\uDDF6");
        keyQ.setOnClickListener(this);

        Button keyW = (Button) keyboard.findViewById(R.id.keyW);
        keyW.setText("\uD83C\uDDFC");
        keyW.setOnClickListener(this);

        Button keyE = (Button) keyboard.findViewById(R.id.keyE);
        keyE.setText("\uD83C\uDDEA");
        keyE.setOnClickListener(this);

        Button keyR = (Button) keyboard.findViewById(R.id.keyR);
        keyR.setText("\uD83C\uDDF7");
        keyR.setOnClickListener(this);

        Button keyT = (Button) keyboard.findViewById(R.id.keyT);
        keyT.setText("\uD83C\uDDF9");
        keyT.setOnClickListener(this);

        Button keyY = (Button) keyboard.findViewById(R.id.keyY);
        keyY.setText("\uD83C\uDDFE");
        keyY.setOnClickListener(this);

        Button keyU = (Button) keyboard.findViewById(R.id.keyU);
        keyU.setText("\uD83C\uDDFA");
        keyU.setOnClickListener(this);

        Button keyI = (Button) keyboard.findViewById(R.id.keyI);
        keyI.setText("\uD83C\uDDEE");
        keyI.setOnClickListener(this);

        Button keyO = (Button) keyboard.findViewById(R.id.keyO);
        keyO.setText("\uD83C\uDDF4");
        keyO.setOnClickListener(this);

        Button keyP = (Button) keyboard.findViewById(R.id.keyP);
        keyP.setText("\uD83C\uDDF5");
        keyP.setOnClickListener(this);

        Button keyA = (Button) keyboard.findViewById(R.id.keyA);
        keyA.setText("\uD83C\uDDE6");
        keyA.setOnClickListener(this);

        Button keyS = (Button) keyboard.findViewById(R.id.keyS);
        keyS.setText("\uD83C\uDDF8");
        keyS.setOnClickListener(this);

        Button keyD = (Button) keyboard.findViewById(R.id.keyD);
        keyD.setText("\uD83C\uDDE9");
        keyD.setOnClickListener(this);

        Button keyF = (Button) keyboard.findViewById(R.id.keyF);
        keyF.setText("\uD83C\uDDEB");
        keyF.setOnClickListener(this);

        Button keyG = (Button) keyboard.findViewById(R.id.keyG);
        keyG.setText("\uD83C\uDDEC");
        keyG.setOnClickListener(this);

        Button keyH = (Button) keyboard.findViewById(R.id.keyH);
        keyH.setText("\uD83C\uDDED");
        keyH.setOnClickListener(this);

        Button keyJ = (Button) keyboard.findViewById(R.id.keyJ);
        keyJ.setText("\uD83C\uDDEF");
        keyJ.setOnClickListener(this);

        Button keyK = (Button) keyboard.findViewById(R.id.keyK);
        keyK.setText("\uD83C\uDDF0");
        keyK.setOnClickListener(this);

        Button keyL = (Button) keyboard.findViewById(R.id.keyL);
        keyL.setText("\uD83C\uDDF1");
        keyL.setOnClickListener(this);

        Button keyZ = (Button) keyboard.findViewById(R.id.keyZ);
        keyZ.setText("\uD83C\uDDFF");
        keyZ.setOnClickListener(this);

        Button keyX = (Button) keyboard.findViewById(R.id.keyX);
        keyX.setText("\uD83C\uDDFD");
        keyX.setOnClickListener(this);

        Button keyC = (Button) keyboard.findViewById(R.id.keyC);
        keyC.setText("\uD83C\uDDE8");
        keyC.setOnClickListener(this);

        Button keyV = (Button) keyboard.findViewById(R.id.keyV);
        keyV.setText("\uD83C\uDDFB");
        keyV.setOnClickListener(this);

        Button keyB = (Button) keyboard.findViewById(R.id.keyB);
        keyB.setText("\uD83C\uDDE7");
        keyB.setOnClickListener(this);

        Button keyN = (Button) keyboard.findViewById(R.id.keyN);
        keyN.setText("\uD83C\uDDF3");
        keyN.setOnClickListener(this);

        Button keyM = (Button) keyboard.findViewById(R.id.keyM);
        keyM.setText("\uD83C\uDDF2");
        keyM.setOnClickListener(this);
    }

    /**
     * Labels the number page. Each digit label is three UTF-16 units, the three moon labels are
     * two-unit surrogate pairs, and the last two are single units. These lengths match the units
     * the delete key removes.
     */
    private void doMore(LinearLayout keyboard) {

            Button keyMore1 = (Button) keyboard.findViewById(R.id.keyMore1);
            keyMore1.setOnClickListener(this);
            keyMore1.setText("1\u20E3\uFE0F");

            Button keyMore2 = (Button) keyboard.findViewById(R.id.keyMore2);
            keyMore2.setOnClickListener(this);
            keyMore2.setText("2\u20E3\uFE0F");

            Button keyMore3 = (Button) keyboard.findViewById(R.id.keyMore3);
            keyMore3.setOnClickListener(this);
            keyMore3.setText("3\u20E3\uFE0F");

            Button keyMore4 = (Button) keyboard.findViewById(R.id.keyMore4);
            keyMore4.setOnClickListener(this);
            keyMore4.setText("4\u20E3\uFE0F");

            Button keyMore5 = (Button) keyboard.findViewById(R.id.keyMore5);
            keyMore5.setOnClickListener(this);
            keyMore5.setText("5\u20E3\uFE0F");

            Button keyMore6 = (Button) keyboard.findViewById(R.id.keyMore6);
            keyMore6.setOnClickListener(this);
            keyMore6.setText("6\u20E3\uFE0F");

            Button keyMore7 = (Button) keyboard.findViewById(R.id.keyMore7);
            keyMore7.setOnClickListener(this);
            keyMore7.setText("7\u20E3\uFE0F");

            Button keyMore8 = (Button) keyboard.findViewById(R.id.keyMore8);
            keyMore8.setOnClickListener(this);
            keyMore8.setText("8\u20E3\uFE0F");

            Button keyMore9 = (Button) keyboard.findViewById(R.id.keyMore9);
            keyMore9.setOnClickListener(this);
            keyMore9.setText("9\u20E3\uFE0F");

            Button keyMore10 = (Button) keyboard.findViewById(R.id.keyMore10);
            keyMore10.setOnClickListener(this);
            // The tenth key carries 0, so the digit row runs 1 to 9 and then 0.
            keyMore10.setText("0\u20E3\uFE0F");

            Button keyMore11 = (Button) keyboard.findViewById(R.id.keyMore11);
            keyMore11.setOnClickListener(this);
            keyMore11.setText("\uD83C\uDF1A");

            Button keyMore12 = (Button) keyboard.findViewById(R.id.keyMore12);
            keyMore12.setOnClickListener(this);
            keyMore12.setText("\uD83C\uDF1D");

            Button keyMore13 = (Button) keyboard.findViewById(R.id.keyMore13);
            keyMore13.setOnClickListener(this);
            keyMore13.setText("\uD83C\uDF1E");

            Button keyMore14 = (Button) keyboard.findViewById(R.id.keyMore14);
            keyMore14.setOnClickListener(this);
            keyMore14.setText("\u2753");

            Button keyMore15 = (Button) keyboard.findViewById(R.id.keyMore15);
            keyMore15.setOnClickListener(this);
            keyMore15.setText("\u2757");
    }
    @Override
    public void onClick(View view) {
        // When no field is bound, the connection is null and the whole click is ignored, including
        // the vibration and the tracking event.
        final InputConnection connection = getCurrentInputConnection();

        if (connection != null) {
            switch (view.getId()) {
                case R.id.keyDelete:
                    // This deletes one key's text: three UTF-16 units for a letter or moon key (a
                    // surrogate pair plus the trailing space) and for one press of the space key,
                    // four for a digit keycap and two for a question or exclamation mark.
                    CharSequence before = connection.getTextBeforeCursor(4, 0);
                    // For a digit key, the last four units read back are the digit, the keycap
                    // unit, the selector unit and the space, so units becomes 4. For a question
                    // mark, the text ends with that mark and a space, giving 2. With no text
                    // before the cursor, last is "" and units stays 3.
                    String last = before == null ? "" : before.toString();
                    int units = 3;
                    if (last.endsWith("\u20E3\uFE0F ")) {
                        units = 4;
                    } else if (last.endsWith("\u2753 ") || last.endsWith("\u2757 ")) {
                        units = 2;
                    }
                    // The count is in UTF-16 units before the cursor, so it must match the whole
                    // length of the last key's text; a wrong count would leave half of a surrogate
                    // pair behind.
                    connection.deleteSurroundingText(units, 0);
                    break;
                case R.id.keyCopy:
                    // The dialog is built from the service itself, as no activity is involved.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.toast));

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    });

                    // Back and outside touches do not close it; only OK does.
                    builder.setCancelable(false);
                    final AlertDialog myDialog = builder.create();

                    // The dialog window is attached to the keyboard's own window through the key
                    // view's token, because a service has no activity window of its own for a
                    // dialog.
                    Window window = myDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.token = view.getWindowToken();
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    window.setAttributes(lp);
                    // This flag keeps the dialog from interfering with the input method while it
                    // is open.
                    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                    myDialog.show();
                    break;
                case R.id.keyOk:
                    // Sends the editor's "done" action instead of inserting any text.
                    connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                case R.id.keySpace:
                    // Three spaces, which is the same as the delete key's default three-unit step,
                    // so one delete removes one press of this key.
                    connection.commitText("   ", 1);
                    break;
                case R.id.keyInfo:
                    // Toggles between the two themes: the opposite name is written here, and
                    // restart reads it back and rebuilds the view.
                    final SharedPreferences.Editor editor = sPref.edit();
                    switch (theme) {
                        case LIGHT:
                            editor.putString("theme", THEME.DARK.toString());
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Theme Switch")
                                    .setAction("Dark")
                                    .build());

                            break;
                        case DARK:
                            editor.putString("theme", THEME.LIGHT.toString());
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Theme Switch")
                                    .setAction("Light")
                                    .build());
                            break;
                        default:
                            break;
                    }
                    // Applied before restart so that applyTheme reads the new value.
                    editor.apply();

                    restart();

                    break;
                default:
                    // Letter and number keys: the label is committed with a trailing space, and
                    // the cursor moves after it.
                    connection.commitText(((Button) view).getText() + " ", 1);
            }


            // Runs after every handled key, including delete, the info dialog and the theme
            // toggle.
            vibrator.vibrate(88);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Key")
                    .build());
        }
    }

    /**
     * Order matters: the theme is read first so the rebuilt view uses it, and the counter is
     * raised above 0 so the rebuild shows the full keyboard instead of the chooser.
     */
    private void restart() {
        applyTheme();
        launch_time = launch_time + 1;
        setInputView(onCreateInputView());
    }

    @Override
    public void onCreate() {

        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored count of earlier service creations, defaulting to 0 when nothing is stored
        // yet.
        launch_time = sPref.getInt("launch_time", 0);
        // On the first launch no theme has been chosen, so the default DARK is kept and the
        // chooser is shown.
        if (launch_time > 0) {
            applyTheme();
        }
        // Stores the next count, so the following creation reads at least 1 and skips the chooser.
        sPref.edit().putInt("launch_time", launch_time + 1).apply();


        super.onCreate();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


    }

    private void applyTheme() {
        // Falls back to DARK's name when no theme is stored.
        theme = THEME.fromName(sPref.getString("theme", THEME.DARK.toString()));
    }

    /**
     * The two themes; their names are the strings stored under the "theme" key.
     */
    enum THEME {LIGHT, DARK;

        /**
         * valueOf throws on null or an unknown name, and both cases map to DARK, so this never
         * returns null.
         */
        public static THEME fromName (String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return DARK;
            }
        }
    }

}
