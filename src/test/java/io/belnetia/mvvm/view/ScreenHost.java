/*
 * Hosts the screens under test in a Robolectric activity and holds the static helpers that the
 * tests share. reset clears the tab manager singleton, installs an in-memory Room database and
 * routes RxJava errors into errors. start builds the activity, adds a root fragment and idles past
 * its animation. awaitError polls the main looper until an error from a named method appears, and
 * top reports the fragment in front. A test that needs a fresh database calls reset before start.
 */
package io.belnetia.mvvm.view;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.Room;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.EasyFragmentActivity;
import cn.uc.android.lib.easyfragment.EasyFragmentTest;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import io.belnetia.R;
import io.belnetia.db.AppDatabase;
import io.belnetia.pojo.BookmarkManager;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The activity the screens are pushed on, set up as MainActivity sets up its fragment stack. */
public class ScreenHost extends EasyFragmentActivity {

    /** A root page for screens that another screen pushes. */
    @FragmentContainer(containerId = R.layout.layout_progress_bar)
    public static class Root extends EasyFragment {
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transitions and the back stack are configured before any fragment is added; the 350 ms
        // animation duration is what the tests' idle calls must outlast.
        getFragmentHelper().configureTransitions();
        getFragmentHelper().configureBackStack();
        getFragmentHelper().setAnimationDuration(350);
    }

    /** Errors that reached RxJava's handler: a stored list's query stops at its hidden table name. */
    public static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

    /** Waits up to 5 s for an error raised in the given method; errors observed on the main thread reach it there. */
    public static boolean awaitError(String method) throws InterruptedException {
        // Makes 250 rounds with a 20 ms sleep each, about 5 s. Each round first idles the main
        // looper so that errors raised by main-thread observers get delivered, then searches every
        // error and its cause chain for a frame whose method name matches exactly.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating over a synchronized list must hold its lock, or an error added from
            // another thread could throw ConcurrentModificationException.
            synchronized (errors) {
                for (Throwable error : errors) {
                    for (Throwable e = error; e != null; e = e.getCause()) {
                        for (StackTraceElement frame : e.getStackTrace()) {
                            if (frame.getMethodName().equals(method)) {
                                return true;
                            }
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        // Returns false once the rounds run out; callers assert on the result.
        return false;
    }

    /**
     * A fresh tab manager, and an in-memory database handed in: the database name is hidden (""), so
     * AppDatabase.getInstance can't build its own.
     */
    public static AppDatabase reset() throws Exception {
        Field tabs = BookmarkManager.class.getDeclaredField("instance");
        tabs.setAccessible(true);
        // Nulls BookmarkManager's static instance so this test does not start with the previous
        // one.
        tabs.set(null, null);
        // allowMainThreadQueries lets DAO calls run on the test's main thread without tripping
        // Room's main-thread check.
        AppDatabase database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        // Opened here: a test's close must not meet Room's first open on a background thread, which deadlocks.
        database.getOpenHelper().getWritableDatabase();
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, database);
        // Cleared before the handler is set, so errors left by an earlier test can't satisfy
        // awaitError.
        errors.clear();
        // Replaces RxJava's default, which passes undeliverable errors to the thread's
        // uncaught-exception handler; collecting them keeps the test running and lets awaitError
        // find them.
        RxJavaPlugins.setErrorHandler(errors::add);
        return database;
    }

    public static ScreenHost start(EasyFragment root) {
        // setup takes the activity through create, start and resume, so onCreate's fragment
        // configuration is done before root is added.
        ScreenHost host = Robolectric.buildActivity(ScreenHost.class).setup().get();
        root.addTo(host, false);
        // 400 ms outlasts the 350 ms animation set in onCreate.
        idle(400);
        return host;
    }

    /** Runs the main looper frame by frame past the fragment animations. */
    public static void idle(long millis) {
        EasyFragmentTest.idle(millis);
    }

    public EasyFragment top() {
        return getFragmentHelper().getTopFragment();
    }
}
