/*
 * Drives one launch of MainActivity under Robolectric and dumps what results. launch() builds a
 * launcher Intent or a link Intent, sets the activity up and runs the main looper. It then prints
 * the activity, any activities it started, the visible texts, the dialogs still showing and the
 * toasts. printTexts walks a view tree recursively and uses idName to label each TextView.
 * screenshot renders a view into a PNG, laying the view out first if it has no size. The activity
 * screenshot is taken before the dialog loop, and the dialog screenshot uses the last dialog found
 * still showing.
 */
package de.zallarex.castbrowsernexusplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric as the launcher (or a link, with -Dlaunch.url=...) would, runs its main looper
 * for a few seconds of virtual time (-Dlaunch.seconds, default 5), prints what the screen shows and writes
 * target/screenshot.png (and target/screenshot-dialog.png when a dialog is up). Not part of the normal test run:
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.url=http://example.org]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        // The default is an empty value, which means a plain launcher start; any other value is
        // parsed as the link to view.
        String url = System.getProperty("launch.url", "");
        Intent intent;
        if (url.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // BROWSABLE is the category a browser adds when it hands a clicked link to an app, so
            // intent filters that require it see the same Intent.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // The explicit class name pins the Intent to MainActivity. NEW_TASK matches a start from
        // outside any activity.
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("== launch: " + intent + (url.isEmpty() ? "" : " " + url));

        // setup() runs create, start, postCreate, resume and visible in that order, so the
        // activity is on screen before the looper is run.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idle() runs only work that is already due. idleFor then advances the virtual clock, so
        // posts delayed within the window also run; with the default of 5 that is 5 s.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("launch.seconds", 5)));

        System.out.println("== activity " + activity.getClass().getName() + " title=\"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finishing)" : ""));
        Intent started;
        // Each call pops one recorded Intent, so the loop drains all of them and stops at null.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("   started activity: " + started);
        }
        printTexts(activity.getWindow().getDecorView(), "   ");
        screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));

        // Ends up as the last dialog in the shown list that is still showing, and that dialog is
        // the one captured in the dialog screenshot.
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            shown = dialog;
            System.out.println("== dialog " + dialog.getClass().getName());
            // Only the latest AlertDialog is dumped through its shadow's title, message, items and
            // buttons. Any other showing dialog falls back to a text walk of its window.
            if (dialog == ShadowAlertDialog.getLatestAlertDialog()) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                System.out.println("   title: " + alert.getTitle());
                System.out.println("   message: " + alert.getMessage());
                // Items are read only when the dialog has a list view, so a plain message dialog
                // prints none.
                CharSequence[] items = ((AlertDialog) dialog).getListView() != null ? alert.getItems() : null;
                for (int i = 0; items != null && i < items.length; i++) {
                    System.out.println("   item: " + items[i]);
                }
                // Each of the three buttons is checked separately, and only those visible are
                // printed.
                int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                for (int which : buttons) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("   button: " + button.getText());
                    }
                }
            } else if (dialog.getWindow() != null) {
                printTexts(dialog.getWindow().getDecorView(), "   ");
            }
        }
        if (shown != null && shown.getWindow() != null) {
            screenshot(shown.getWindow().getDecorView(), new File("target/screenshot-dialog.png"));
        }

        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toast has no public getter for its text, so the text is read by name from the
            // shadow's field. When that field is null, the toast's own view, if it has one, is
            // walked instead.
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("== toast: " + text);
            if (text == null && toast.getView() != null) {
                printTexts(toast.getView(), "   ");
            }
        }
    }

    /**
     * Prints every shown TextView in depth-first order. Returning early on a view that is not
     * shown skips its whole subtree, because isShown is also false for all of its children.
     */
    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = view.getClass().getSimpleName() + idName(view) + ": \"" + text.getText() + "\"";
            // An empty field prints its hint as well, so input fields can still be told apart in
            // the dump.
            if (text.getText().length() == 0 && text.getHint() != null) {
                line += " hint=\"" + text.getHint() + "\"";
            }
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Returns " #" plus the resource entry name. If getResourceEntryName throws because no
     * resource has that id, it returns the raw number instead. A view with no id gets an empty
     * string.
     */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return " #" + view.getId();
        }
    }

    private static void screenshot(View root, File file) throws IOException {
        // A view that was never laid out has zero size, and createBitmap rejects a zero width or
        // height. Such a view is measured at exactly 1080x1920 px, which is the 360x640 dp screen
        // from @Config times xxhdpi's factor of 3.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painting white first makes transparent parts of the window come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Creates target/ when it is missing; both paths passed in have a parent directory, so
        // getParentFile is not null.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
