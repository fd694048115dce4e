/*
 * Builds MainActivity through its full lifecycle under Robolectric and waits for the app's
 * background work. It then prints whether a dialog is showing, followed by an indented outline of
 * that dialog's visible views. The outline lists only views that have an id or text, but it walks
 * through unnamed containers so their children still appear. The database is closed at the end so
 * that no task is left holding it.
 */
package com.galbevan.privacyindicator;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the screen shows. Not a
 * test: run it with mvn -B -q test -Dtest=AppStart (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the history load run, so the printed list holds its rows.
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Showing: " + (dialog != null && dialog.isShowing() ? "usage history" : "nothing"));
        if (dialog != null) {
            print(dialog.getWindow().getDecorView(), "");
        }
        TestSupport.closeDatabase();
    }

    private static void print(View view, String indent) {
        // An invisible view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getResourceEntryName gives the bare id name, without package or type.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
