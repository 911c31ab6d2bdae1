/*
 * Runs each ';'-separated action from the actions property against the launched activity in order.
 * Each action is echoed and then followed by a half-second wait, so work it started can run before
 * the next action. Besides the verbs in the class comment, "consent ok" answers the latest
 * activity started for a result with RESULT_OK, and any other word answers RESULT_CANCELED. The
 * final report reads this activity's window, so it shows whatever screen the last action left.
 */
package com.misalia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README): opens the app as a phone opens its launcher activity, against the
 * account server replacement, then carries out the user's steps given in -Dactions, separated by
 * ';': "type ID TEXT", "click ID", "card N" (the Nth server card),
 * "dialog BUTTON_TEXT", "wait SECONDS". It prints the texts of
 * the screen shown and the pages the app opened, and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        waitSeconds(2);
        // With no actions set, the split yields one empty string, which matches no verb, so the
        // run only echoes "> " and waits.
        for (String action : System.getProperty("actions", "").split(";")) {
            // The limit of 3 keeps a typed text whole: "type loginActivityUsername alice smith"
            // gives words[2] = "alice smith".
            String[] words = action.trim().split(" ", 3);
            System.out.println("> " + action.trim());
            switch (words[0]) {
                // A type action with no text clears the field.
                case "type":
                    ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    view(words[1]).performClick();
                    break;
                // N counts from 0 among the children of serversList. Past the last child,
                // getChildAt returns null and the click throws.
                case "card":
                    ((ViewGroup) view("serversList")).getChildAt(Integer.parseInt(words[1])).performClick();
                    break;
                case "dialog":
                    // Only words[1] is compared, so "dialog Not now" looks for a button labelled
                    // "Not". The cast assumes the latest dialog is an AlertDialog.
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button button = dialog.getButton(which);
                        if (button != null && button.getText().toString().equals(words[1])) button.performClick();
                    }
                    break;
                case "consent":
                    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
                    shadowOf(activity).receiveResult(consent, words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    break;
                case "wait":
                    waitSeconds(Double.parseDouble(words[1]));
                    break;
                default:
            }
            waitSeconds(0.5);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== Screen ===");
        for (String text : texts(screen, true)) if (!text.isEmpty()) System.out.println(text);
        // The latest dialog may already be dismissed, so only one that is still showing is
        // printed, with its empty texts kept.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("=== Dialog ===\n" + String.join("\n", texts(dialog.getWindow().getDecorView(), true)));
        if (ShadowToast.getLatestToast() != null) System.out.println("=== Last toast ===\n" + ShadowToast.getTextOfLatestToast());
        List<String> opened = openedUrls();
        if (!opened.isEmpty()) System.out.println("=== Opened ===\n" + String.join("\n", opened));

        // Native graphics mode lets draw produce real pixels. A window with zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * An unknown id name gives 0 from getIdentifier, so no view is found and the caller's cast or
     * click throws.
     */
    private View view(String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private static void waitSeconds(double seconds) {
        // The fraction survives because seconds is scaled before the cast: 0.5 gives 500 ms, not
        // 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
