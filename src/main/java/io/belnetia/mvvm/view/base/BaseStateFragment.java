/*
 * Base fragment that creates a view model of its generic argument's type and switches the page
 * between content, loading and error states. onCreate resolves that type and builds the model
 * through ViewModelProviders when hasViewModel() returns true. Otherwise it builds the model
 * directly, and a lifecycle listener calls onCleared on destroy. The loading view, the error view
 * and the toolbar are inflated from ViewStubs on first use and kept in fields. The show methods
 * post to the main thread when called from another thread, and they cross-fade views with shared
 * 500 ms alpha animations. The binding helpers register on the model, so they need onCreate to
 * have produced one.
 */
package io.belnetia.mvvm.view.base;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.LifecycleListener;
import cn.uc.android.lib.easyfragment.annotations.FragmentContainer;
import cn.uc.android.lib.easyfragment.annotations.ViewIdBinding;
import cn.uc.android.lib.valuebinding.binder.AutoBinder;
import cn.uc.android.lib.valuebinding.binder.ValueBinding;
import cn.uc.android.lib.valuebinding.viewmodel.ApplicationBinding;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import cn.uc.android.lib.valuebinding.util.GenericTypes;
import com.StringDecoder;
import io.belnetia.R;
import io.belnetia.common.util.UiUtils;

import java.lang.reflect.Constructor;

@FragmentContainer(containerId = R.layout.easyfragment_page_base)
public abstract class BaseStateFragment<T extends BindingViewModel> extends EasyFragment {

	@ViewIdBinding(viewId = R.id.easyfragment_layout_content_container)
	private View contentView;
	/**
	 * Null until the first loading or error call inflates it from its stub.
	 */
	protected View loadingView;
	protected View errorView;
	/**
	 * Created lazily by the getters below; one instance serves every view that fades.
	 */
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	private T viewModel;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the generic argument cannot be resolved. In that case no model is created and
		// getViewModel returns null.
		final Class vmClass = GenericTypes.resolveTypeArgument(getClass());
		if (vmClass != null && hasViewModel()) {
			viewModel = (T) ViewModelProviders
					.of(this, new ViewModelProvider.Factory() {
						@NonNull
						@Override
						public <UU extends ViewModel> UU create(@NonNull final Class<UU> modelClass) {
							// Models implementing ApplicationBinding need a public constructor
							// taking Application; other models need a public no-argument
							// constructor. A missing or failing constructor becomes an
							// IllegalArgumentException.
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
			// Direct creation leaves the model with no owner but this fragment, so onCleared is
			// called from the destroy listener. A failure here is only printed, and viewModel
			// stays null.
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

	private Toolbar toolbar;

	protected void setToolbarTitle(final String title) {
		ensureToolbar();
		toolbar.setTitle(title);
	}

	protected void setToolbarNavigation(final @DrawableRes int icon, final View.OnClickListener listener) {
		ensureToolbar();
		toolbar.setNavigationIcon(icon);
		toolbar.setNavigationOnClickListener(listener);
	}

	protected void setToolbarMenu(final @MenuRes int menu, final Toolbar.OnMenuItemClickListener listener) {
		ensureToolbar();
		toolbar.inflateMenu(menu);
		toolbar.setOnMenuItemClickListener(listener);
	}

	protected Toolbar getToolbar() {
		ensureToolbar();
		return toolbar;
	}

	/**
	 * A ViewStub can be inflated only once, so the null check keeps later calls away from the
	 * spent stub.
	 */
	private void ensureToolbar() {
		if (toolbar == null) {
			final ViewStub stub = findView(R.id.easyfragment_stub_layout_header_bar);
			final View toolbarView = stub.inflate();
			toolbar = toolbarView.findViewById(R.id.tb_toolbar);
		}
	}

	protected void showLoadingDefault() {
		showLoading(null);
	}

	/**
	 * A null message keeps whatever text the loading view already shows. When called off the main
	 * thread, the work is posted through postOnMain.
	 */
	protected void showLoading(final CharSequence message) {
		if (getActivity().getMainLooper() == Looper.myLooper()) {
			showLoadingView(message);
		} else {
			postOnMain(() -> postLoading(message));
		}
	}

	private void postLoading(final CharSequence message) {
		showLoadingView(message);
	}

	protected void showError(final String errorText) {
		showErrorState(errorText, null, false, null);
	}

	protected void showErrorState(final CharSequence errorText,
								  final Drawable errorIcon,
								  final boolean retryable,
								  final CharSequence retryText) {
		if (getActivity().getMainLooper() == Looper.myLooper()) {
			showErrorView(errorText, retryable, retryText, errorIcon);
		} else {
			postOnMain(() -> postErrorView(errorText, retryable, retryText, errorIcon));
		}
	}

	private void postErrorView(final CharSequence errorText,
							   final boolean retryable,
							   final CharSequence retryText,
							   final Drawable errorIcon) {
		showErrorView(errorText, retryable, retryText, errorIcon);
	}

	/**
	 * Returns early when the content is already VISIBLE, so the fade-in does not replay. INVISIBLE
	 * content counts as hidden.
	 */
	protected void showContentIfHidden() {
		if (isContentShown()) {
			return;
		}
		if (getActivity().getMainLooper() == Looper.myLooper()) {
			showContent();
		} else {
			postOnMain(() -> showContent());
		}
	}

	/**
	 * The content is hidden without animation and the error view with a fade-out. The loading view
	 * appears without a fade.
	 */
	private void showLoadingView(final CharSequence message) {
		if (loadingView == null) {
			final ViewStub stub = findView(R.id.easyfragment_stub_loading_layout);
			loadingView = stub.inflate();
		}
		if (contentView != null && contentView.getVisibility() != View.GONE) {
			contentView.setVisibility(View.GONE);
		}
		if (errorView != null && errorView.getVisibility() != View.GONE) {
			errorView.setVisibility(View.GONE);
			errorView.startAnimation(getFadeOutAnimation());
		}
		final TextView tvText = loadingView.findViewById(R.id.easyfragment_tv_loading_text);
		tvText.setVisibility(View.VISIBLE);
		if (message != null) {
			tvText.setText(message);
		}
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * A null errorText, errorIcon or retryText keeps the previous text, image or label in the
	 * reused error view. The retry button calls retry() and is hidden when retryable is false.
	 */
	private void showErrorView(final CharSequence errorText,
							   final boolean retryable,
							   final CharSequence retryText,
							   final Drawable errorIcon) {
		if (errorView == null) {
			final ViewStub stub = findView(R.id.easyfragment_stub_error_layout);
			errorView = stub.inflate();
		}
		if (retryable) {
			final Button btnRetry = errorView.findViewById(R.id.easyfragment_btn_retry);
			if (retryText != null) {
				btnRetry.setText(retryText);
			}
			btnRetry.setOnClickListener(this::onRetryClicked);
			btnRetry.setVisibility(View.VISIBLE);
		} else {
			errorView
					.findViewById(R.id.easyfragment_btn_retry)
					.setVisibility(View.GONE);
		}
		if (errorIcon != null) {
			final ImageView ivError = errorView.findViewById(R.id.easyfragment_iv_error);
			ivError.setImageDrawable(errorIcon);
		}
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
			loadingView.startAnimation(getFadeOutAnimation());
		}
		if (errorText != null) {
			final TextView tvError = errorView.findViewById(R.id.easyfragment_tv_error_text);
			tvError.setText(errorText);
		}
		if (contentView.getVisibility() != View.GONE) {
			contentView.setVisibility(View.GONE);
			contentView.startAnimation(getFadeOutAnimation());
		}
		errorView.setVisibility(View.VISIBLE);
		errorView.startAnimation(getFadeInAnimation());
	}

	private void onRetryClicked(final View view) {
		retry();
	}

	/**
	 * Hook for the retry button; it does nothing unless a subclass overrides it.
	 */
	protected void retry() {

	}

	private void showContent() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
			loadingView.startAnimation(getFadeOutAnimation());
		}
		if (errorView != null && errorView.getVisibility() != View.GONE) {
			errorView.setVisibility(View.GONE);
			errorView.startAnimation(getFadeOutAnimation());
		}
		contentView.setVisibility(View.VISIBLE);
		contentView.startAnimation(getFadeInAnimation());
	}

	protected boolean isContentShown() {
		return contentView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the same Animation object on every call, for every view that uses it.
	 */
	public Animation getFadeInAnimation() {
		if (fadeInAnimation == null) {
			fadeInAnimation = new AlphaAnimation(0f, 1f);
			fadeInAnimation.setDuration(500);
		}
		return fadeInAnimation;
	}

	public Animation getFadeOutAnimation() {
		if (fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setDuration(500);
		}
		return fadeOutAnimation;
	}

	/**
	 * Subclasses return true to have the model created through ViewModelProviders instead of
	 * directly.
	 */
	protected boolean hasViewModel() {
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// release() runs each time the view is destroyed, separately from onCleared.
		if(viewModel != null) {
			viewModel.release();
		}
	}

	protected void setClickListenerById(final int viewId, @NonNull final View.OnClickListener listener) {
		final View view = findView(viewId);
		view.setOnClickListener(listener);
	}

	public void bindValue(@NonNull final String key, @NonNull final ValueBinding valueBinding) {
		viewModel.bind(key, valueBinding);
	}

	/**
	 * Wraps the view found by id with AutoBinder.bindView and registers the result under key. The
	 * model must already exist.
	 */
	public void bindResource(@NonNull final String key, @IdRes final int viewId) {
		final View view = findView(viewId);
		final ValueBinding valueBinding = AutoBinder.bindView(view);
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

}
