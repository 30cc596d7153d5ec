/*
 * Drives the manifest's launcher activity through create, start, resume and visible under
 * Robolectric, and logs each step instead of failing on it. It then draws the decor view into a
 * bitmap, saves that as a PNG and prints the tree of shown views. step wraps every lifecycle call,
 * so a RuntimeException is reported with the first frame from the app's own package and the run
 * goes on. launch uses step's boolean to skip resume when start failed, and print walks the view
 * hierarchy depth first, using safeName for resource ids.
 */
package io.belnetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android would: the manifest's launcher activity with its Application (the host's part
 * played by {@link HostedMainApplication} and {@link ShadowProcessUtils}), then writes the window to
 * target/launch.png and prints the visible views. Not part of the test run: {@code mvn -B -ntp test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedMainApplication.class, shadows = ShadowProcessUtils.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Drains the main looper first, so work the Application posted while it was created has
        // run before the launch intent is resolved.
        shadowOf(Looper.getMainLooper()).idle();
        // getLaunchIntentForPackage gives the MAIN/LAUNCHER intent; if the manifest declares none
        // it returns null and the next line throws a NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.belnetia");
        System.out.println("launcher: " + intent.getComponent().getClassName());
        // The cast is unchecked because Class.forName returns Class<?>; a class that is not an
        // Activity only fails when Robolectric builds it.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        step("create", launcher::create);
        if (step("start", launcher::start)) {
            step("resume", launcher::resume);
        } else {
            System.out.println("resume: not run, it would build the browser screen again from the step that stopped");
        }
        step("visible", launcher::visible);
        // Wrapped in step, so an exception thrown by posted work is logged like a lifecycle
        // failure rather than ending the run.
        step("main looper", () -> shadowOf(Looper.getMainLooper()).idle());

        View window = launcher.get().getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the width or height is 0, which is
        // what a window that was never laid out would give.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the JVM's working directory, which under Maven is the
        // module root.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to target/launch.png; visible views:");
        print(window, "");
    }

    /**
     * Returns true when the step finished. On a RuntimeException it prints the exception and a
     * frame, then returns false; an Error is not caught and still fails the test.
     */
    private static boolean step(String name, Runnable step) {
        try {
            step.run();
            System.out.println(name + ": done");
            return true;
        } catch (RuntimeException e) {
            // Falls back to the top frame, or to null when the trace is empty, if no frame belongs
            // to the app.
            StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            for (StackTraceElement frame : e.getStackTrace()) {
                // For example, an NPE raised inside a framework class called from
                // MainActivity.onCreate skips the framework frames and reports the MainActivity
                // frame.
                if (frame.getClassName().startsWith("io.belnetia")) {
                    at = frame;
                    break;
                }
            }
            System.out.println(name + ": stopped by " + e + " at " + at);
            return false;
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not VISIBLE, so whole hidden subtrees
        // are skipped, not just the one view.
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids that
     * are not resources, such as those from View.generateViewId; such views print with no id.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
