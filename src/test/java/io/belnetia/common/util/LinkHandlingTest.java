/*
 * Covers how text from the URL bar becomes a URL or a search, and how links and shares leave the
 * app through UrlUtils, UrlOpener, SocialAppOpener and IntentHelper. Robolectric's shadows record
 * the activities these start. The test object registers itself on the default EventBus only around
 * the chooser pick, and onChooserSelected counts the ChooserSelectedEvents that arrive.
 */
package io.belnetia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.belnetia.event.ChooserSelectedEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkHandlingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int chooserEvents;

    @Subscribe
    public void onChooserSelected(ChooserSelectedEvent event) {
        chooserEvents++;
    }

    @Test
    public void urlBarInputBecomesAUrlOrASearch() {
        String template = "https://search.example/?q=";
        // Surrounding spaces are trimmed, and both the http scheme and a trailing slash are added.
        assertEquals("http://example.com/", UrlUtils.normalizeUrl("  example.com ", false, template));
        // the query placeholder is hidden (""): the query goes in front of the template
        assertEquals("two+words" + template, UrlUtils.normalizeUrl("two words", true, template));
        // With false as the second argument, text that is not a URL gives an empty result.
        assertEquals("", UrlUtils.normalizeUrl("two words", false, template));
        // the asset prefix is hidden (""): every URL is looked up as an asset, and none is one
        assertNull(UrlUtils.loadAssetResponse(app, "https://example.com/app.js"));
    }

    @Test
    public void nonWebLinksGoToOtherApps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(UrlOpener.handleUrl(activity, "mailto:me@example.com?subject=hi"));
        // The mailto link was handled by starting another activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // the intent-URI prefix is hidden (""): every link is handed to another app
        assertTrue(UrlOpener.handleUrl(activity, "https://example.com/page"));
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeAndAppLinks() {
        assertTrue(SocialAppOpener.openInApp(app, "com.example.app"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.app", started.getDataString());
        // No package is set, so the system, not this call, picks the app that opens the link.
        assertNull(started.getPackage());
        // the target app (hidden) is not installed
        assertFalse(SocialAppOpener.openLink(app, "https://example.com/app"));
    }

    @Test
    public void sharingOpensTheChooserWhichReportsThePick() throws Exception {
        assertTrue(IntentHelper.shareText(app, "try it"));
        // With no app that takes the share installed, shareText returns true and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        // Registers an activity for ACTION_SEND with text/plain, so the share can be resolved;
        // then shareText returns false and starts a chooser.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        assertFalse(IntentHelper.shareText(app, "try it"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT and still carries the text.
        assertEquals("try it", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Registered only now, so the count below reflects the pick alone.
        EventBus.getDefault().register(this);
        // where Android 15's createChooser keeps the sender of the pick
        IntentSender picked = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        picked.sendIntent(app, 0, new Intent(), null, null);
        // Idling the main looper lets whatever the sender triggers run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the assertion, so a failed check does not leave this test object on
        // the default bus.
        EventBus.getDefault().unregister(this);
        assertEquals(1, chooserEvents);
    }
}
