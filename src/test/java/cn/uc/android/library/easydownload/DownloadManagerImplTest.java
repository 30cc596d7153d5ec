/*
 * Drives DownloadManagerImpl against a local file server and reads what it reports from the events
 * queue, which the LocalMessageDispatcher remote listener fills with each IPCArgs sent. One test
 * downloads a file and then restores the stored task in a new manager. Others check that a 404
 * yields an error event, that a denied storage permission stops EasyDownloader and shows a toast,
 * and that an interrupted stored task comes back with state 0 when no Wi-Fi network exists.
 */
package cn.uc.android.library.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import cn.uc.android.library.easydownload.event.TaskErrorEvent;
import cn.uc.android.library.easydownload.state.TaskManagerState;
import cn.uc.android.library.easydownload.storage.PrefsUtil;
import cn.uc.android.library.easydownload.storage.TaskDatabase;
import cn.uc.android.library.easydownload.storage.TaskInfo;
import cn.uc.android.library.easyipc.IPCArgs;
import cn.uc.android.library.easyipc.LocalMessageDispatcher;
import cn.uc.library.easydownload.DownloadTaskTest.FileServer;
import cn.uc.library.easydownload.fetch.DefaultFetcherFactory;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from whatever thread sends; the blocking queue lets await wait with a timeout.
     */
    private final BlockingQueue<IPCArgs> events = new LinkedBlockingQueue<>();
    private final FileServer files = new FileServer(600 * 1024);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted before each test, because aDownloadWaitsForStoragePermission denies it and the
        // other tests need it.
        LocalMessageDispatcher.getInstance().setRemoteListener(events::add);
    }

    @After
    public void tearDown() throws Exception {
        // Detaches the listener so a later test's manager cannot add events to this test's queue.
        LocalMessageDispatcher.getInstance().setRemoteListener(null);
        files.server.shutdown();
    }

    private DownloadManagerImpl newManager() {
        return new DownloadManagerImpl(app, new EasyDownloader(app, new DefaultFetcherFactory(), 3));
    }

    /**
     * Waits up to 20 seconds for each next event and skips other keys until one matches, then
     * returns that event's first argument; a 20-second wait with no event fails the test.
     */
    private Object await(String key) throws InterruptedException {
        for (IPCArgs event; (event = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (event.getKey().equals(key)) {
                return event.getArgs().get(0);
            }
        }
        throw new AssertionError("no event " + key);
    }

    private void add(DownloadManagerImpl manager, String id, String url) {
        // The temporary path is "<id>.tmp" and the final path is "<id>" in the temp folder, and
        // the title is "title <id>".
        manager.addTask(id, Collections.singletonList(url), folder.getRoot() + "/" + id + ".tmp",
                folder.getRoot() + "/" + id, null, 3, false, 0, "title " + id, null, 0, "{}");
    }

    @Test
    public void addsDownloadsAndStoresTasks() throws Exception {
        DownloadManagerImpl manager = newManager();
        // Turns on status reporting, so d_pmgr_st events carrying the manager state are sent.
        manager.setStatusReporting(true);
        add(manager, "a", files.url());
        assertEquals("a", ((TaskInfo) await("d_t_create")).taskId);
        await("d_add_q");
        TaskManagerState stats;
        // Several states may arrive while the download runs; loops until one counts a completed
        // task.
        do {
            stats = (TaskManagerState) await("d_pmgr_st");
        } while (stats.completedTaskCount == 0);
        assertEquals(1, stats.totalTaskCount);
        assertEquals(0, stats.runningTaskCount);
        File file = new File(folder.getRoot(), "a");
        // The saved file must be exactly as long as the served data.
        assertEquals(files.data.length, file.length());

        // a new manager loads the stored list from the task database
        DownloadManagerImpl restored = newManager();
        // A second manager over the same storage loads the list from the task database and reports
        // it as d_all_load.
        restored.restoreTasks();
        List<?> loaded = (List<?>) await("d_all_load");
        assertEquals(1, loaded.size());
        TaskInfo info = (TaskInfo) loaded.get(0);
        assertEquals("title a", info.title);
        // The restored task keeps its title and state 3, and it counts as completed.
        assertEquals(3, info.state);
        assertEquals(1, restored.getStats().completedTaskCount);
    }

    @Test
    public void errorsAreDispatched() throws Exception {
        DownloadManagerImpl manager = newManager();
        MockWebServer missing = new MockWebServer();
        // The only queued response is a 404, so the download fails and d_err carries the task id.
        missing.enqueue(new MockResponse().setResponseCode(404));
        add(manager, "d", missing.url("/missing").toString());
        assertEquals("d", ((TaskErrorEvent) await("d_err")).taskId);
        missing.shutdown();
    }

    @Test
    public void aDownloadWaitsForStoragePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EasyDownloader downloader = new EasyDownloader(app, new DefaultFetcherFactory(), 3);
        downloader.startDownload("p", Collections.singletonList(files.url()), null, folder.getRoot() + "/p", null,
                3, false, true, 0);
        // Without the permission the task is not running, and a toast has been shown.
        assertFalse(downloader.isRunning("p"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void interruptedTasksAreResetWhereNoWifiNetworkExists() throws Exception {
        TaskInfo stored = new TaskInfo();
        stored.taskId = "w";
        stored.setUrls(Collections.singletonList(files.url()));
        // Stored with state 2 and with the use_db flag set, so the manager reads its tasks from
        // the database.
        stored.state = 2;
        new TaskDatabase(app).insertTask(stored);
        PrefsUtil.setBooleanPref(app, "use_db", true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        DownloadManagerImpl manager = newManager();
        manager.resumeUnfinishedTasks();
        manager.restoreTasks();
        // resumeUnfinishedTasks sets the interrupted task back to state 0 instead of resuming it.
        assertEquals(0, ((TaskInfo) ((List<?>) await("d_all_load")).get(0)).state);
    }
}
