/*
 * Runs MainActivity under the app's Robolectric runner. It builds a launcher or VIEW intent,
 * drives the lifecycle with setup and waits until no progress dialog shows. It then prints the
 * title, an indented outline of the visible views, the first activity the screen started, and the
 * view tree of each dialog still showing.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity as the launcher does (or with a VIEW intent for the URL given
 * as -Durl=...), lets its tasks finish and prints what the screen and any open dialog show.
 * Not part of the default test run: mvn test -Dtest=AppStart [-Durl=...]
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        // An empty url property counts as none, so a plain launcher start is used.
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit class name makes the intent resolve to MainActivity inside the test
        // application.
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForTasks();
        System.out.println("=== " + activity.getTitle() + " ===");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // Only the first started activity is printed, which is the password, selector or web
        // screen when a URL was given.
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("--- started: " + next.getComponent().getShortClassName());
        }
        // The shown-dialogs list also holds dialogs that were dismissed, so only those still
        // showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("--- dialog ---");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText is checked first because it is also a TextView; clickable TextViews, which
            // include buttons, are labelled as buttons.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            // Fields are printed even when empty, and other text views only when they hold text.
            if (view instanceof EditText || text.getText().length() > 0) {
                System.out.println(indent + kind + ": " + text.getText());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
