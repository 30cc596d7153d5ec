/*
 * Builds a ViewPager of child fragments for a host EasyFragment, links it to a TabLayout and adds
 * it to a container view found by id. The Builder checks the required inputs. The constructor then
 * registers the controller as a lifecycle listener of the host and sets up the pager, so the
 * host's hide, resume, pause and stop events reach the page on screen. FragmentAdapter gets each
 * page from the FragmentProvider and titles from the array. Its count is the controller's
 * pageCount, which setPageCount changes before refreshing the adapter.
 */
package io.belnetia.common.ui;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.easyfragment.EasyFragment;
import cn.uc.android.lib.easyfragment.FragmentLifecycleListener;
import cn.uc.android.lib.easyfragment.util.IdGenerator;
import cn.uc.android.library.easylog.Logger;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.SoftReference;

public class TabPageController implements FragmentLifecycleListener {
    /**
     * containerId starts at -1 so build can tell it was never set. No method here sets
     * pageChangeListener, so it stays null.
     */
    public static class Builder {
        private EasyFragment host;
        private View parentView;
        private int containerId;
        private int pageCount;
        private int offscreenLimit;
        private FragmentProvider fragmentProvider;
        private ViewPager.OnPageChangeListener pageChangeListener;
        private String[] titles;
        private TabLayout tabLayout;

        public Builder() {
            containerId = -1;
        }

        public Builder setHost(EasyFragment host) {
            this.host = host;
            return this;
        }

        public Builder setParentView(View parentView) {
            this.parentView = parentView;
            return this;
        }

        public Builder setTitles(String[] titles) {
            this.titles = titles;
            return this;
        }

        public Builder setContainerId(int containerId) {
            this.containerId = containerId;
            return this;
        }

        public Builder setPageCount(int pageCount) {
            this.pageCount = pageCount;
            return this;
        }

        public Builder setOffscreenLimit(int limit) {
            this.offscreenLimit = limit;
            return this;
        }

        public Builder setTabLayout(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
            return this;
        }

        public Builder setFragmentProvider(FragmentProvider provider) {
            this.fragmentProvider = provider;
            return this;
        }

        public TabPageController build() {
            // Host and container id are always required; a provider is only required when pages
            // exist at build time.
            if (host == null) {
                throw new IllegalStateException(com.StringDecoder.decode(new byte[]{}, ""));
            }
            if (containerId == -1) {
                throw new IllegalStateException(com.StringDecoder.decode(new byte[]{}, ""));
            }
            if (pageCount > 0 && fragmentProvider == null) {
                throw new IllegalStateException(com.StringDecoder.decode(new byte[]{}, ""));
            }
            return new TabPageController(
                host,
                parentView,
                containerId,
                pageCount,
                offscreenLimit,
                fragmentProvider,
                pageChangeListener,
                titles,
                tabLayout
            );
        }
    }

    /**
     * The adapter calls this only when the fragment manager has no fragment for that position yet,
     * so it should return a new instance.
     */
    public interface FragmentProvider {
        EasyFragment get(int position);
    }

    private EasyFragment host;
    private View parentView;
    private int containerId;
    private int pageCount;
    private int offscreenLimit;

    private FragmentProvider fragmentProvider;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private String[] titles;
    private TabLayout tabLayout;

    private TouchViewPaper viewPager;
    private FragmentAdapter adapter;

    private TabPageController(
            EasyFragment host,
            View parentView,
            int containerId,
            int pageCount,
            int offscreenLimit,
            FragmentProvider fragmentProvider,
            ViewPager.OnPageChangeListener pageChangeListener,
            String[] titles,
            TabLayout tabLayout
    ) {
        this.containerId = -1;
        this.host = host;
        this.parentView = parentView;
        this.containerId = containerId;
        this.pageCount = pageCount;
        this.offscreenLimit = offscreenLimit;
        this.fragmentProvider = fragmentProvider;
        this.pageChangeListener = pageChangeListener;
        this.titles = titles;
        this.tabLayout = tabLayout;

        // Registering makes the host call the on* methods below.
        host.addListener(this);

        setUpViewPager();
    }

    private void setUpViewPager() {
        // The pager needs a unique id because FragmentPagerAdapter tags its fragments with the
        // container view id.
        viewPager = new TouchViewPaper(host.getEasyActivity());
        viewPager.setId(IdGenerator.generate());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        viewPager.setLayoutParams(layoutParams);
        // The child fragment manager ties the pages to the host fragment's lifecycle.
        adapter = new FragmentAdapter(host.getChildFragmentManager(), titles);
        viewPager.setAdapter(adapter);
        // Tabs are built from the adapter's page titles, so titles must have an entry for every
        // page.
        tabLayout.setupWithViewPager(viewPager);

        if (pageChangeListener != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        ViewGroup container;
        // A given parentView is searched first; otherwise the id is looked up through the host.
        if (parentView != null) {
            container = (ViewGroup) parentView.findViewById(containerId);
        } else {
            container = (ViewGroup)host.findViewById(containerId);
        }

        // Without a container the pager could never be shown, so setup fails here.
        if (container == null) {
            throw new NullPointerException(com.StringDecoder.decode(new byte[]{}, ""));
        }

        container.addView(viewPager);

        // With a count of 0 the pager stays empty until setPageCount is called.
        if (pageCount > 0) {
            setPageCount(pageCount);
        }
    }

    public void selectPage(final int page, final boolean smoothScroll) {
        // A pager that has not been laid out has width 0. The page is then selected on the first
        // global layout that gives it a width, and the listener removes itself at that point.
        if (viewPager.getWidth() > 0) {
            viewPager.setCurrentItem(page, smoothScroll);
        } else {
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (viewPager.getWidth() <= 0) {
                        return;
                    }

                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    viewPager.setCurrentItem(page, smoothScroll);
                }
            });
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public void setPageCount(int pageCount) {
        // The offscreen limit is applied here, together with the page count.
        viewPager.setOffscreenPageLimit(offscreenLimit);
        this.pageCount = pageCount;
        // The adapter reads pageCount as its count, so the field must change before this refresh.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null with no pages. Otherwise it returns the fragment already added for the current
     * position, or one newly made by the provider.
     */
    public EasyFragment getCurrentFragment() {
        if (adapter.getCount() == 0) {
            return null;
        }

        return (EasyFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onCreated() {
    }

    /**
     * Only hidden, resumed, paused and stopped are forwarded, and each only to the current page.
     */
    @Override
    public void onHidden() {
        EasyFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.notifyHidden();
        }
    }

    @Override
    public void onResumed() {
        EasyFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.notifyResumed();
        }
    }

    @Override
    public void onPaused() {

        EasyFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.notifyPaused();
        }
    }

    @Override
    public void onStopped() {
        EasyFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.notifyStopped();
        }
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onViewDestroyed() {
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onDetached() {
    }

    private class FragmentAdapter extends FragmentPagerAdapter {
        private String[] titles;
        /**
         * Soft references keep pages by position without stopping them from being collected.
         */
        private SparseArray<SoftReference<EasyFragment>> fragmentCache;

        public FragmentAdapter(FragmentManager fragmentManager, String[] titles) {
            super(fragmentManager);

            this.titles = titles;
            fragmentCache = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentProvider.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Read from the controller on every call, so setPageCount followed by notifyDataSetChanged
         * changes the page count.
         */
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EasyFragment fragment = (EasyFragment)super.instantiateItem(container, position);
            // Every page returned through the adapter, new or reused, gets this flag set.
            fragment.setRunAfterEnter(true);
            fragmentCache.put(position, new SoftReference<>(fragment));
            Logger.verbose(com.StringDecoder.decode(new byte[]{}, ""), position);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
