/*
 * Publishes the twelve most recent page entries from the app database under KEY_FAVORITES.
 * subscribe runs the query on an io thread and delivers each emitted list on the main thread, and
 * onCleared disposes the subscription.
 */
package io.belnetia.mvvm.viewmodel;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.valuebinding.viewmodel.BindingViewModel;
import com.StringDecoder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.belnetia.db.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public class FavoriteViewModel extends BindingViewModel {

    public static final String KEY_FAVORITES = StringDecoder.decode(new byte[]{}, "");

    private List<Object> items = new ArrayList<>();

    private Disposable subscription;

    @Override
    public void onCleared() {
        super.onCleared();
        // The null check covers the case where subscribe was never called.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * The fragment is used only for its context, which is needed to reach the database.
     */
    public void subscribe(EasyFragment fragment) {
        subscription = AppDatabase.getInstance(fragment.getContext()).pageEntryDao().findRecent(12)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    publish(list);
                });
    }

    private void publish(List pages) {
        dispatch(KEY_FAVORITES, pages);
    }

}
