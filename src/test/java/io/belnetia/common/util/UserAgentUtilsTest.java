/*
 * Checks that UserAgentUtils keeps a saved token when requestToken fails, that loadToken reads it
 * back, and that injectToken writes it into a URL's host. tearDown clears the static cachedToken
 * and the RxJava plugins, so state does not carry over.
 */
package io.belnetia.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserAgentUtilsTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        UserAgentUtils.cachedToken = null;
    }

    @Test
    public void savedTokenSurvivesAFailedRequestAndGoesIntoUrls() {
        Application app = RuntimeEnvironment.getApplication();
        // With trampoline as the io scheduler, requestToken's work finishes before the call
        // returns, so the checks below see its result.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        PreferenceStore.putString(app, UserAgentUtils.PREF_KEY, "token.example");

        // the servers' scheme is hidden (""), which HttpUrl refuses: it fails before a server is picked
        UserAgentUtils.requestToken(app);
        // An attempt count of 0 shows the failure came before any server was tried.
        assertEquals(0, UserAgentUtils.attemptCounter.get());
        assertEquals("token.example", PreferenceStore.getString(app, UserAgentUtils.PREF_KEY));

        // Cleared so that loadToken must read the preference rather than return the cache.
        UserAgentUtils.cachedToken = null;
        assertEquals("token.example", UserAgentUtils.loadToken(app));
        // The token replaces the host example.com, while the scheme, path and query are kept.
        assertEquals("https://token.example/watch?v=1", UserAgentUtils.injectToken(app, "https://example.com/watch?v=1"));
    }
}
