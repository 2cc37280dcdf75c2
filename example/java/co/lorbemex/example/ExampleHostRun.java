/*
 * Drives the example host to its first SDK screen under Robolectric and prints that screen's text.
 * The stub server is restarted before any activity is built. Setting up ExampleActivity runs its
 * onCreate, which calls Ujet.start. The activity start recorded by that call is turned back into
 * an activity class and set up with the same intent. Once the company name shows text, print walks
 * the window's view tree.
 */
package co.lorbemex.example;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import co.lorbemex.android.R;
import co.lorbemex.android.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host app under Robolectric against the replacement API server and prints what the first
 * screen shows (the README's run command; not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() {
        StubServer.INSTANCE.restart();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The shadow application returns the next activity start it recorded. If nothing was
        // started, sdk is null and sdk.getComponent() below throws.
        Intent sdk = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<?> controller = Robolectric.buildActivity(classOf(sdk), sdk).setup();
        View root = controller.get().getWindow().getDecorView();
        StubServer.INSTANCE.waitUntil("the company's name", () -> {
            TextView name = root.findViewById(R.id.company_name);
            return name != null && name.getText().length() > 0;
        });
        System.out.println("First screen (" + sdk.getComponent().getShortClassName() + ") shows:");
        print(root);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Activity> classOf(Intent intent) {
        try {
            return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view is skipped together with all its children. The walk is
        // depth-first in child order and prints only non-empty texts, each indented by two spaces.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
