package cn.uc.android.library.easyipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.uc.android.library.easydownload.DownloadManager;
import cn.uc.android.library.easydownload.service.DefaultDownloadService;
import cn.uc.android.library.easydownload.state.TaskManagerState;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConnectorTest {

    @Test
    public void callsReachTheServiceAndEventsReachTheClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: create the bound service and hand its binder to bindService
        Intent intent = new Intent(app, DefaultDownloadService.class);
        DefaultDownloadService service = Robolectric.buildService(DefaultDownloadService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DefaultDownloadService.class), service.onBind(intent));

        RemoteConnector connector = new RemoteConnector(app, DefaultDownloadService.class);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloader = connector.createProxy(DownloadManager.class);

        CountDownLatch loaded = new CountDownLatch(1);
        Object[] received = new Object[1];
        connector.subscribeCallback("d_all_load", (Callback<List<?>>) tasks -> {
            received[0] = tasks;
            loaded.countDown();
        });
        downloader.restoreTasks();
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertTrue(((List<?>) received[0]).isEmpty());

        TaskManagerState state = downloader.getStats();
        assertEquals(0, state.totalTaskCount);
        assertEquals(0, state.runningTaskCount);
    }
}
