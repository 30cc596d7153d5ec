/*
 * Base fragment that creates a view model the same way BaseStateFragment does, without state
 * views, and reports analytics under getScreenName(). The model comes from ViewModelProviders when
 * hasViewModel() returns true; otherwise it is built directly and onCleared is called on destroy.
 * notifyShown calls AnalyticsLogger.start and notifyStopped calls stop with the screen name.
 * notifyResumed and notifyDestroyed each log the name as an event. A null name turns off all four.
 */
package io.belnetia.mvvm.view.base;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.LifecycleListener;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;
import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import cn.uc.android.lib.valuebinding.util.GenericTypes;
import com.StringDecoder;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.UiUtils;

import java.lang.reflect.Constructor;

public abstract class BaseViewModelFragment<T extends BindingViewModel> extends EasyFragment {

	private T viewModel;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null result means no model is created, and the bind helpers below cannot be used.
		final Class vmClass = GenericTypes.resolveTypeArgument(getClass());
		if (vmClass != null && hasViewModel()) {
			viewModel = (T) ViewModelProviders
					.of(this, new ViewModelProvider.Factory() {
						@NonNull
						@Override
						public <UU extends ViewModel> UU create(@NonNull final Class<UU> modelClass) {
							// ApplicationBinding models are built with their Application
							// constructor and others with a no-argument one. A failure is rethrown
							// as IllegalArgumentException.
							if (ApplicationBinding.class.isAssignableFrom(modelClass)) {
								try {
									final Constructor<UU> constructor = modelClass.getConstructor(Application.class);
									return constructor.newInstance(getActivity().getApplication());
								} catch (Exception e) {
									throw new IllegalArgumentException(modelClass.getSimpleName() + StringDecoder.decode(new byte[]{}, ""), e);
								}
							} else {
								try {
									return modelClass.newInstance();
								} catch (Exception e) {
									throw new IllegalArgumentException(e);
								}
							}
						}
					})
					.get(vmClass);
		}
		// fall back to creating the model directly when no provider was used
		if (viewModel == null && vmClass != null) {
			// Unlike the provider path, a failure here is only printed, which leaves viewModel
			// null.
			try {
				if (ApplicationBinding.class.isAssignableFrom(vmClass)) {
					final Constructor constructor = vmClass.getConstructor(Application.class);
					viewModel = (T) constructor.newInstance(getActivity().getApplication());
				} else {
					viewModel = (T) vmClass.newInstance();
				}

				addLifecycleListener(new LifecycleListener() {
					@Override
					public void onDestroyed() {
						viewModel.onCleared();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The name given to every analytics call below.
	 */
	protected abstract String getScreenName();

	protected boolean hasViewModel() {
		return false;
	}

	/**
	 * Registers the binding on the model under key; a missing model makes this throw
	 * NullPointerException.
	 */
	public void bindValue(@NonNull final String key, @NonNull final ValueBinding valueBinding) {
		viewModel.bind(key, valueBinding);
	}

	public <U> void bindCallback(@NonNull final String key, @NonNull final ValueBinding.ValueConsumer<U> consumer) {
		viewModel.bind(key, new ValueBinding(consumer));
	}

	protected T getViewModel() {
		return viewModel;
	}

	@Override
	public void notifyHidden() {
		super.notifyHidden();
		// Hides the soft keyboard whenever the fragment is hidden.
		UiUtils.hideKeyboard(getActivity());
	}

	@Override
	public void notifyShown() {
		super.notifyShown();
		final String tag = getScreenName();
		if(tag != null) {
			// Pairs with AnalyticsLogger.stop in notifyStopped for the same name.
			AnalyticsLogger.start(tag);
		}
	}

	@Override
	public void notifyDestroyed() {
		super.notifyDestroyed();
		final String tag = getScreenName();
		if(tag != null) {
			AnalyticsLogger.logEvent(tag);
		}
	}

	@Override
	public void notifyResumed() {
		super.notifyResumed();
		final String tag = getScreenName();
		if(tag != null) {
			// Logs an event on every resume, in addition to the start logged when the fragment is
			// shown.
			AnalyticsLogger.logEvent(tag);
		}
	}

	@Override
	public void notifyStopped() {
		super.notifyStopped();
		final String tag = getScreenName();
		if(tag != null) {
			AnalyticsLogger.stop(tag);
		}
	}

}
