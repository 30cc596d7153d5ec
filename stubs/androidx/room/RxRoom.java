package androidx.room;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stand-in for androidx.room.RxRoom of room-rxjava2, which no registry serves: only the member that the
 * DAO implementations call, built on room-runtime's InvalidationTracker. The Flowable runs the query once
 * on subscription and again each time one of the given tables changes, on the database's query executor.
 */
public class RxRoom {

    public static <T> Flowable<T> createFlowable(final RoomDatabase database, final String[] tableNames,
            final Callable<T> callable) {
        Scheduler scheduler = Schedulers.from(database.getQueryExecutor());
        final Maybe<T> query = Maybe.fromCallable(callable);
        Flowable<Boolean> changes = Flowable.create(emitter -> {
            final InvalidationTracker tracker = database.getInvalidationTracker();
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(true);
                }
            };
            // The observer is added and emits without first checking whether the subscriber has
            // cancelled; room-rxjava2 checks before each of these steps.
            tracker.addObserver(observer);
            emitter.setDisposable(Disposables.fromAction(() -> tracker.removeObserver(observer)));
            emitter.onNext(true);
        }, BackpressureStrategy.LATEST);
        return changes.subscribeOn(scheduler).unsubscribeOn(scheduler).observeOn(scheduler)
                .flatMapMaybe(change -> query);
    }
}
