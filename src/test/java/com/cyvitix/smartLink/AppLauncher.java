/*
 * Starts CloudStub and the device through Screens.device(), creates MainActivity, and while the
 * current activity is finishing, builds the next activity it started. It then prints the final
 * activity's class, its support fragments and an outline of its shown views.
 */
package com.cyvitix.smartLink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyvitix.smartLink.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the cloud replacement (stubs/), then the app in its host, Robolectric, as a phone would: the launcher activity, then each
 * activity it starts in turn, and prints the screen the user is left on. Run by the README's
 * start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CloudStub.start();
        Screens.device();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted work, such as delayed starts and finish calls, before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // The walk stops at the first activity that is still running or that started nothing; a
        // screen that finishes after starting another moves the walk on by one.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The started intent is passed so the new activity sees its extras.
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder screen = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        if (activity instanceof AppCompatActivity) {
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                screen.append("Fragment: ").append(fragment.getClass().getSimpleName()).append("\n");
            }
        }
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is taken from the intent's component, so this needs an explicit intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews, so they are checked first to get their own format;
        // an ImageButton is not a TextView and reaches its branch only when no earlier branch
        // matched.
        if (view instanceof Button) {
            out.append("  [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  field '").append(field.getText()).append("' hint: ").append(field.getHint()).append("\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            out.append("  (").append(view.getContentDescription()).append(")\n");
        }
        // Children follow the view itself, giving a depth-first outline in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
