/*
 * BindingViewModel that keeps the Application given at construction and returns it cast to
 * whatever Application subclass the caller asks for.
 */
package cn.uc.android.lib.valuebinding.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * {@link BindingViewModel} that also holds the {@link Application}.
 */
public class ApplicationBinding extends BindingViewModel {

    @SuppressLint("StaticFieldLeak")
    private Application application;

    public ApplicationBinding(Application app) {
        this.application = app;
    }

    public <T extends Application> T getApplication() {
        return (T) application;
    }

}
