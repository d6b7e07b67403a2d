/*
 * Shows the lottery purchase hall as four tabbed LotteryListFragment pages (all, high-frequency,
 * low-frequency and sports-type lotteries) and runs a BuyHallPresenter. The presenter is started
 * on resume while visible, when the fragment becomes visible after its view exists, and on every
 * LotteryEvent. It is stopped when the fragment is hidden or its view is destroyed. setLotteryList
 * sorts an incoming list by model type into category lists and pushes them to the pages, while
 * updateFragments and refresh forward to all four pages. The pager listener, setLotteryList and
 * updateFragments share currentPage, firstLoad and lastRefreshTime.
 */
package com.ixnetro.lot.component.ui.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.ixnetro.base.ui.BasePresenterFragment;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.event.LotteryEvent;
import com.ixnetro.lot.presenter.BuyHallPresenter;
import timber.log.Timber;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.match.ui.adapter.LotteryPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class BuyHallFragment extends BasePresenterFragment<BuyHallPresenter> {

    /**
     * Order must match the order in which initView adds the four pages, since the adapter pairs
     * titles with fragments by position.
     */
    private static final String[] TAB_TITLES = {"全部彩种", "高频彩", "低频彩", "竞技彩"};
    private List<LotteryModel> highFreqList = new ArrayList<>();
    private List<LotteryModel> lowFreqList = new ArrayList<>();
    private List<LotteryModel> sportsList = new ArrayList<>();
    private List<LotteryModel> allList = new ArrayList<>();
    /**
     * Time of the last list that was actually applied; setLotteryList drops any list arriving
     * within 950 ms of it.
     */
    private long lastRefreshTime = 0;
    /**
     * Selected pager index, kept by the page listener; after the first load, setLotteryList
     * refreshes only this page.
     */
    private int currentPage = 0;
    private LotteryListFragment allFragment;
    private LotteryListFragment highFreqFragment;
    private LotteryListFragment lowFreqFragment;
    private LotteryListFragment sportsFragment;
    /**
     * False until the three category pages have been filled once. updateFragments resets it, so
     * the next list refills all of them again.
     */
    private boolean firstLoad = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buy_hall;
    }

    @Override
    protected void initView(View view) {
        Timber.d("initView");
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        ArrayList<Fragment> fragments = new ArrayList<>();
        allFragment = new LotteryListFragment();
        highFreqFragment = new LotteryListFragment();
        lowFreqFragment = new LotteryListFragment();
        sportsFragment = new LotteryListFragment();
        fragments.add(allFragment);
        fragments.add(highFreqFragment);
        fragments.add(lowFreqFragment);
        fragments.add(sportsFragment);

        // Removes every child fragment the child manager already holds, such as ones restored with
        // saved state, before the adapter is built with the four new instances.
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> childFragments = fragmentManager.getFragments();
        if (childFragments != null && !childFragments.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment childFragment : childFragments) {
                transaction.remove(childFragment);
            }
            transaction.commitAllowingStateLoss();
        }
        LotteryPagerAdapter adapter = new LotteryPagerAdapter(fragmentManager, fragments, TAB_TITLES);
        // With four pages, a limit of 3 keeps every page alive, so no list fragment loses its view
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager); //将TabLayout和ViewPager关联起来。

        TitleBarView titleBar = view.findViewById(R.id.title_bar);
        // The title bar's right text works as a toggle: when selected, auto-scroll is disabled on
        // all four pages; when unselected, it is enabled again.
        titleBar.setOnRightTextClickListener((v) -> {
            v.setSelected(!v.isSelected());
            allFragment.setAutoScrollDisabled(v.isSelected());
            highFreqFragment.setAutoScrollDisabled(v.isSelected());
            lowFreqFragment.setAutoScrollDisabled(v.isSelected());
            sportsFragment.setAutoScrollDisabled(v.isSelected());
        });
    }

    @Override
    protected void loadData(@Nullable Bundle savedInstanceState) {
        // Only shows the loading indicator; setLotteryList, refresh and onDestroyView hide it.
        showLoading(getString(R.string.loading_show));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible fragment starts here; a hidden one starts later through
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            presenter.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideLoading();
        presenter.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before the view exists; the presenter is toggled only
        // once viewCreated is set.
        if (viewCreated) {
            if (isVisibleToUser) {
                presenter.start();
            } else {
                presenter.stop();
            }
        }
    }

    /**
     * Besides forwarding to every page, clearing firstLoad makes the next setLotteryList refill
     * all category pages instead of only the current one.
     */
    public void updateFragments(int updateType, String jsonStr) {
        allFragment.updateFragments(updateType, jsonStr);
        highFreqFragment.updateFragments(updateType, jsonStr);
        lowFreqFragment.updateFragments(updateType, jsonStr);
        sportsFragment.updateFragments(updateType, jsonStr);
        firstLoad = false;
    }

    public void setLotteryList(List<LotteryModel> list) {
        // Throttle: if the last applied list was at t=10000, a call at t=10900 returns at once and
        // leaves loading visible, while a call at t=10950 goes on.
        if (System.currentTimeMillis() - lastRefreshTime < 950) return;
        hideLoading();
        // When the view is missing or hidden, the list is discarded and lastRefreshTime stays
        // unchanged, so the next call is not throttled.
        if (viewCreated && getUserVisibleHint()) {
            allList.clear();
            highFreqList.clear();
            lowFreqList.clear();
            sportsList.clear();
            // allList keeps every model, including types other than h, l and j, which end up in
            // none of the three category lists.
            allList.addAll(list);
            for (LotteryModel model : list) {
                //类型为空时按高频彩处理
                if (TextUtils.isEmpty(model.type)) {
                    // Rewrites the model itself, so the same object in allList also carries type
                    // "h" afterwards.
                    model.type = "h";
                }
                switch (model.type) {
                    //类型为h
                    case "h":
                        highFreqList.add(model);
                        break;
                    case "l":
                        lowFreqList.add(model);
                        break;
                    case "j":
                        sportsList.add(model);
                        break;
                    default:
                        break;
                }
            }
            LogUtil.log("mFirstLoad="+firstLoad);
            // On first load all three category pages are filled whatever page is selected; the all
            // page is filled only through the switch below.
            if(!firstLoad){
                highFreqFragment.setList(highFreqList);
                lowFreqFragment.setList(lowFreqList);
                sportsFragment.setList(sportsList);
                firstLoad = true;
            }
            // After the first load only the selected page gets the new list. Example: with
            // currentPage 2, only the low-frequency page updates, and the others keep older lists
            // until they are selected and a later list arrives.
            switch (currentPage){
                case 0:
                    allFragment.setList(allList);
                    break;
                case 1:
                    highFreqFragment.setList(highFreqList);
                    break;
                case 2:
                    lowFreqFragment.setList(lowFreqList);
                    break;
                case 3:
                    sportsFragment.setList(sportsList);
                    break;
            }
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    /**
     * Restarts the presenter for any LotteryEvent, whether or not the fragment is visible.
     */
    @Subscribe
    public void onEvent(LotteryEvent event) {
        presenter.start();
    }

    public void refresh() {
        hideLoading();
        allFragment.refresh();
        highFreqFragment.refresh();
        lowFreqFragment.refresh();
        sportsFragment.refresh();
    }
}
