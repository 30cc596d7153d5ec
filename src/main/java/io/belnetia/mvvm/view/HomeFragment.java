/*
 * Builds a home screen with three counters, a gift animation that opens an app list, and a
 * four-column grid of PageEntry items. The counters show blocked ads and two stored preference
 * values; they are read at creation and again on every resume, so values changed elsewhere appear
 * when the user returns. Each grid cell stores its PageEntry as the view tag. The click and
 * long-click listeners, attached once per item view, read that tag when fired, so bindEntry must
 * keep the tag current. A tap loads the entry in the current tab, or opens it when there is no
 * tab, and the popup menu deletes the entry from the database on a background scheduler.
 */
package io.belnetia.mvvm.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import com.StringDecoder;

import io.reactivex.Completable;
import io.belnetia.R;
import io.belnetia.analytics.AnalyticsLogger;
import io.belnetia.common.util.AdBlockManager;
import io.belnetia.common.util.PreferenceStore;
import io.belnetia.mvvm.view.base.BaseStateFragment;
import io.belnetia.mvvm.viewmodel.FavoriteViewModel;
import io.belnetia.pojo.BookmarkManager;
import io.belnetia.pojo.BrowserTab;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.PageEntry;

import cn.uc.android.lib.easyfragment.annotations.FragmentLayout;
import cn.uc.android.lib.valuebinding.binder.RecyclerViewBinding;

@FragmentLayout(layoutId = R.layout.layout_home, parentId = R.id.easyfragment_layout_content_container)
public class HomeFragment extends BaseStateFragment<FavoriteViewModel> {

    /**
     * Screen tag sent with the visibility analytics event.
     */
    private static final String TAG = StringDecoder.decode(
        new byte[]{},
        ""
    );
    private RecyclerView list;
    private TextView adsCountText;
    private TextView videoCountText;
    private TextView timeCountText;
    /**
     * Gift animation. It shows its last frame after creation and replays on every resume.
     */
    private LottieAnimationView giftView;

    @Override
    public void notifyCreated() {
        super.notifyCreated();


        giftView = findViewById(R.id.vw_gift);
        adsCountText = findViewById(R.id.stats_text_ads_count);
        videoCountText = findViewById(R.id.stats_text_video_count);
        timeCountText = findViewById(R.id.stats_text_time_count);
        giftView.setOnClickListener(this::onGiftClick);
        // Progress 1 leaves the animation on its final frame until playGiftAnimation runs.
        giftView.setProgress(1);

        setupList();

        updateStats();
    }

    /**
     * Each tap adds a new AppListFragment to the host activity.
     */
    private void onGiftClick(View view) {
        new AppListFragment().addTo(getEasyActivity(), true);
    }

    /**
     * The ad count comes from AdBlockManager. The other two values are ints read from preferences
     * under decoded keys, and each falls back to 0 when unset.
     */
    private void updateStats() {
        adsCountText.setText(formatCount(AdBlockManager.getInstance().getBlockedCount()));
        videoCountText.setText(formatCount(PreferenceStore.getIntOrDefault(getContext(), StringDecoder.decode(
            new byte[]{},
            ""
        ), 0)));
        timeCountText.setText(formatDuration(PreferenceStore.getIntOrDefault(getContext(), StringDecoder.decode(
            new byte[]{},
            ""
        ), 0)));
    }

    /**
     * Shortens a count by integer division, adding a decoded suffix for each range. 999 stays
     * "999", 1500 gives "1" plus the first suffix, and 2500000 gives "2" plus the second.
     * Fractions are dropped, not rounded.
     */
    private String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return (count / 1000) + StringDecoder.decode(
                new byte[]{},
                ""
            );
        }
        if (count < 1000000000) {
            return (count / 1000 / 1000) + StringDecoder.decode(
                new byte[]{},
                ""
            );
        }
        if (count < 1000000000000L) {
            return (count / 1000 / 1000 / 1000) + StringDecoder.decode(
                new byte[]{},
                ""
            );
        }
        return (count / 1000 / 1000 / 1000 / 1000) + StringDecoder.decode(
            new byte[]{},
            ""
        );
    }

    /**
     * Picks a unit by size using whole division. Values under 60 are shown as they are, values
     * under 3600 are divided by 60 (150 gives 2), and larger values are divided by 3600 (7300
     * gives 2). Each result is followed by a decoded suffix.
     */
    private String formatDuration(int duration) {
        if (duration < 60) {
            return duration + StringDecoder.decode(
                new byte[]{},
                ""
            );
        }
        if (duration < 3600) {
            return (duration / 60) + StringDecoder.decode(
                new byte[]{},
                ""
            );
        }
        return (duration / 3600) + StringDecoder.decode(
            new byte[]{},
            ""
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStats();
        playGiftAnimation();
    }

    private void playGiftAnimation() {
        // A repeat count of 5 plays the animation six times in all: once, then five repeats.
        giftView.setRepeatCount(5);
        giftView.playAnimation();
    }

    /**
     * 设置列表
     */
    private void setupList() {
        // Four-column grid; every cell uses the history_list_item layout.
        list = findViewById(R.id.rv_list);

        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        RecyclerViewBinding adapter = new RecyclerViewBinding.Builder()
            .recyclerView(list)
            .layoutManager(manager)
            .bindItem(R.layout.history_list_item, new RecyclerViewBinding.ItemViewBinder() {
                @Override
                public void onBindView(RecyclerView mRecyclerView, RecyclerViewBinding.ItemTarget holder) {
                    // Listeners are attached once per item view and read the PageEntry from its
                    // tag at event time, so they follow whichever entry the view is currently
                    // bound to.
                    View itemView = holder.getView();
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entry's title field is the value passed as the URL. With no
                            // current tab, BookmarkManager opens it as a new page instead.
                            PageEntry pageEntry = (PageEntry) v.getTag();
                            BrowserTab tab = BookmarkManager.getInstance().getCurrentTab();
                            if (tab == null) {
                                BookmarkManager.getInstance().openUrl(HomeFragment.this.getContext(), pageEntry.title);
                            } else {
                                tab.changeUrl(pageEntry.title);
                            }
                        }
                    });
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press shows the history menu anchored to the cell and
                            // consumes the event.
                            PopupMenu popupMenu = new PopupMenu(itemView.getContext(), itemView);
                            popupMenu.inflate(R.menu.history_menu);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The tag is read when the menu item is clicked, so the entry
                                    // removed is the one bound at that moment.
                                    PageEntry pageEntry = (PageEntry) itemView.getTag();
                                    if (item.getItemId() == R.id.menu_remove) {
                                        // The delete runs inside a Completable subscribed on the
                                        // io scheduler, which keeps the database call off the main
                                        // thread.
                                        Completable.fromAction(new io.reactivex.functions.Action() {
                                            @Override
                                            public void run() {
                                                AppDatabase.getInstance(itemView.getContext()).pageEntryDao().delete(new PageEntry[]{pageEntry});
                                            }
                                        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
                                        return true;
                                    }
                                    // Any other menu item is left unhandled.
                                    return false;
                                }
                            });
                            popupMenu.show();
                            return true;
                        }
                    });
                }
            }, new RecyclerViewBinding.DataBinder() {
                @Override
                public void onBindData(RecyclerView mRecyclerView, RecyclerViewBinding.BindingTarget holder, Object data, int position) {
                    // Every item is cast to PageEntry, so the bound list must hold only PageEntry
                    // objects or a ClassCastException follows.
                    bindEntry(mRecyclerView, holder, (PageEntry) data, position);
                }

                public void bindEntry(RecyclerView mRecyclerView, RecyclerViewBinding.BindingTarget holder, PageEntry pageEntry, int position) {
                    // Entries without an image show the ic_net_black_24dp icon. The cell text is
                    // the entry's subtitle.
                    if (pageEntry.image == null) {
                        ((ImageView) holder.findView(R.id.iconImage)).setImageResource(R.drawable.ic_net_black_24dp);
                    } else {
                        holder.bind(R.id.iconImage, pageEntry.image);
                    }
                    holder.bind(R.id.textTitle, pageEntry.subtitle);
                    // The tag is set on every bind because the click, long-click and menu handlers
                    // all read the entry from it.
                    holder.getView().setTag(pageEntry);
                }
            }, null)
            .build();

        // Binds the adapter under a decoded key, then subscribes this fragment to the view model.
        bindValue(StringDecoder.decode(
            new byte[]{},
            ""
        ), adapter);
        getViewModel().subscribe(this);
    }

    @Override
    public void onUserVisibleChanged(boolean visible) {
        super.onUserVisibleChanged(visible);
        // Each time the screen becomes visible to the user, an analytics event is logged with two
        // decoded strings and TAG.
        if (visible) {
            AnalyticsLogger.logEvent(StringDecoder.decode(
                new byte[]{},
                ""
            ), StringDecoder.decode(
                new byte[]{},
                ""
            ), TAG);
        }
    }
}
