/*
 * Checks that a view model's dispatch, called from a worker thread, is delivered on the main
 * thread. Nothing changes until the main looper runs; then the bound TextView shows the text and
 * the plain ValueBinding sees the main thread. After release, dispatched values no longer reach
 * the bindings.
 */
package cn.uc.android.lib.valuebinding.viewmodel;

import android.os.Looper;
import android.widget.TextView;

import cn.uc.android.lib.valuebinding.binder.AutoBinder;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BindingViewModelTest {

    /** Publishes as the app's view models do. */
    static class TitleViewModel extends BindingViewModel {
        /**
         * Exposes the protected dispatch so the test can publish the way a subclass would.
         */
        void publish(String key, Object value) {
            dispatch(key, value);
        }
    }

    @Test
    public void dispatchFromAWorkerReachesTheBoundViewOnTheMainThread() throws Exception {
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        List<Thread> threads = new ArrayList<>();
        TitleViewModel vm = new TitleViewModel();
        vm.bind("title", AutoBinder.bindView(title));
        vm.bind("count", new ValueBinding<Integer>(value -> threads.add(Thread.currentThread())));

        Thread worker = new Thread(() -> {
            vm.publish("title", "Hello");
            vm.publish("count", 2);
        });
        worker.start();
        worker.join();
        // The worker has finished, yet the text is still empty, because delivery waits for the
        // main looper.
        assertEquals("", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Hello", title.getText().toString());
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));

        // After release, the new title never reaches the view.
        vm.release();
        vm.publish("title", "dropped");
        assertEquals("Hello", title.getText().toString());
    }
}
