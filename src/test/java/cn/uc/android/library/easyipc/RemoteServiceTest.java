/*
 * Checks IPC calls that reach a RemoteService. An IpcMethod names an interface, a method and
 * arguments, and the reply carries the method's result as its first argument. Calls must work when
 * the named interface is only a parent of the one the service implements, and when no interface is
 * named. A proxy whose binding is refused must return null instead of blocking the caller.
 */
package cn.uc.android.library.easyipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteServiceTest {

    public interface Greeter {
        String greet(String name);
    }

    /**
     * Adds nothing; HostService implements Greeter only through Host.
     */
    public interface Host extends Greeter {
    }

    public static class HostService extends RemoteService implements Host {
        @Override
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    public void callsReachTheServiceThroughParentInterfacesAndWithoutAName() throws Exception {
        HostService service = Robolectric.buildService(HostService.class).create().get();
        IPCRemoteCall binder = IPCRemoteCall.Stub.asInterface(service.onBind(null));
        assertEquals("hello a", binder.call(new IpcMethod(Greeter.class.getName(), "greet", "a")).getArgs().get(0));
        // With a null interface name, greet is still found.
        assertEquals("hello b", binder.call(new IpcMethod(null, "greet", "b")).getArgs().get(0));
    }

    @Test
    public void aRefusedBindingDoesNotHoldSynchronousCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric refuses binding to this component, so the connection never comes up.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, HostService.class));
        Greeter greeter = new RemoteConnector(app, HostService.class).createProxy(Greeter.class);
        String[] result = {"unanswered"};
        Thread worker = new Thread(() -> result[0] = greeter.greet("c"));
        worker.start();
        // Waits at most five seconds; the worker must have ended with null, not the initial
        // "unanswered".
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(result[0]);
    }
}
