/*
 * Test application that first does at startup what the platform would do before
 * MainApplication.onCreate, then hands over to MainApplication.
 */
package io.belnetia.app;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * MainApplication with the part that Android plays on a device before the Application starts: it installs the
 * content providers the manifest declares and has the services the manifest declares bound for real
 * (robolectric.bindRealServices). With {@link ShadowProcessUtils}, which names the process.
 */
public class HostedMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            // Each provider listed for this package is created by class name and attached.
            // attachInfo also runs the provider's onCreate.
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A failed lookup or construction stops the run with an AssertionError, so the app
            // never starts with a provider missing.
            throw new AssertionError(e);
        }
        // Set before super.onCreate, so it already holds while MainApplication's own startup runs.
        System.setProperty("robolectric.bindRealServices", "true");
        super.onCreate();
    }
}
