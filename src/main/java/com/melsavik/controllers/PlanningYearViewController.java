/*
 * Shows one planning-year page per group in a ViewPager, with a title header and previous/next
 * arrows for moving between groups. The constructor inflates the layout, binds the views and wires
 * the arrow listeners. setGroup pins the view to a single group and hides the header. refresh
 * builds a new pager adapter, then a task loads either that single group or all ordered groups,
 * copies them into the shared groups list, hands them to the adapter and updates the title and
 * arrows. handleResult routes activity results in, either forwarding them to the first page or
 * triggering a refresh.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.PlanningYearListDetailFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanningYearViewController extends AdditioViewController implements ViewAttachedToActivity, ViewAttachedToFragment {

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.tv_title)
    TypefaceTextView tvTitle;
    @BindView(R.id.layout_header)
    RelativeLayout rlHeader;
    @BindView(R.id.arrow_previous)
    RelativeLayout rlArrowPrevious;
    @BindView(R.id.arrow_next)
    RelativeLayout rlArrowNext;
    private final View rootView;
    private final Context mContext;
    /**
     * Backing list for the arrows and the title. It is cleared at the start of each load and
     * refilled only when the load finishes, so it is empty while loading.
     */
    private List<Group> groups;
    private DaoSession daoSession;
    /**
     * When non-null, the pager shows only this group, the header is hidden and pages are created
     * with isFromGroup set to true.
     */
    private Group mGroup;
    /**
     * Replaced on every refresh; handleResult relies on a previous refresh having created it.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    public PlanningYearViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT));

        rootView = LayoutInflater.from(context).inflate(R.layout.controller_planning_year, this);
        mContext = getContext();

        // Binding must happen before init, because initializeViews sets listeners on the bound
        // arrow views.
        ButterKnife.bind(this, rootView);

        init();
    }

    public void setGroup(Group group) {
        mGroup = group;

        // Only the header is updated here; the group list is not reloaded until refresh runs.
        updateNavigationHeader();
    }

    public void init() {
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        groups = new ArrayList<>();

        initializeViews();
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;

        // Returns true for the request codes this controller handles and false for any other code.
        switch (requestCode) {
            case 120:
                // Only in single-group mode, where page 0 is the only page; getFragmentAtPosition
                // creates the fragment if none is cached.
                if (mGroup != null)
                    mPagerAdapter.getFragmentAtPosition(0).onActivityResult(requestCode, resultCode, data);

                result = true;
                break;
            case 113:
            case 121:
                // These codes reload the groups only on a successful result. A failed refresh is
                // printed, and the code is still reported as handled.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        refresh();
                    } catch (ViewNotAttachedToActivityException | ViewNotAttachedToFragmentException e) {
                        e.printStackTrace();
                    }
                }

                result = true;
                break;
        }

        return result;
    }

    @Override
    public void refresh() throws ViewNotAttachedToActivityException, ViewNotAttachedToFragmentException {
        super.refresh();

        // mActivity and mFragment are inherited. The child fragment manager makes the pages nested
        // fragments of the hosting fragment.
        getGroups(mActivity, mFragment.getChildFragmentManager());
    }

    private void updateNavigationHeader() {
        rlHeader.setVisibility(mGroup == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the previous arrow on the first page and the next arrow on the last. With 3 groups,
     * pos 0 shows only next, pos 1 shows both and pos 2 shows only previous; with no groups both
     * are hidden.
     */
    private void updateArrowViews(int pos) {
        rlArrowPrevious.setVisibility(pos == 0 || groups.size() == 0 ? View.GONE : View.VISIBLE);
        rlArrowNext.setVisibility(pos == groups.size() - 1 || groups.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void initializeViews() {
        updateNavigationHeader();

        rlArrowPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currPos = mPager.getCurrentItem();

                if (currPos > 0) {
                    currPos--;
                    mPager.setCurrentItem(currPos);
                }
            }
        });

        rlArrowNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currPos = mPager.getCurrentItem();

                // The bound is taken from groups rather than the adapter count, so this arrow does
                // nothing while the list is empty.
                if (currPos < groups.size() - 1) {
                    currPos++;
                    mPager.setCurrentItem(currPos);
                }
            }
        });
    }

    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The title follows the selected group only in multi-group mode, where the header is
            // visible.
            if (mGroup == null && groups.size() > 0)
                tvTitle.setText(groups.get(position).getTitle());

            updateArrowViews(position);
        }
    };

    private void getGroups(final Activity activity, FragmentManager fragmentManager) {
        // Clearing first means the arrows and title see an empty list until the load finishes.
        groups.clear();

        // The new adapter is built from the now empty list, so the pager shows no pages until
        // onPostExecute calls notifyDataSetChanged.
        mPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager, groups, mGroup != null);
        // Clearing before adding keeps a repeated refresh from registering the same listener
        // twice.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(mPageChangeListener);
        mPager.setAdapter(mPagerAdapter);

        AdditioAsyncTask mDataFetcher = new AdditioAsyncTask() {
            List<Group> data;

            private ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                if (progressDialog != null) {
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                if (mGroup != null) {
                    // Single-group mode skips the database and shows just that group.
                    data = Collections.singletonList(mGroup);
                } else {
                    data = Group.getOrderedGroups(daoSession, false, null, false);
                }
            }

            @Override
            public void onPostExecute() {
                groups.clear();
                groups.addAll(data);

                int length = data.size();
                // If the list shrank below the current page, move to the last remaining page. For
                // example, current item 4 with 3 groups moves to page 2.
                if (mPager.getCurrentItem() >= length)
                    mPager.setCurrentItem(length - 1);

                // setItems drops the cached fragments, and notifyDataSetChanged updates the page
                // count that getCount reports.
                mPagerAdapter.setItems(groups);
                mPagerAdapter.notifyDataSetChanged();

                if (mGroup == null && groups.size() > 0)
                    tvTitle.setText(groups.get(0).getTitle());

                // After each load, the arrows and the title are set for the first group.
                updateArrowViews(0);

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (progressDialog != null)
                    progressDialog = null;
            }
        };
        mDataFetcher.execute();
        if (!mDataFetcher.isShutdown())
            mDataFetcher.shutdown();
    }

    /**
     * Creates one PlanningYearListDetailFragment per group and keeps a position-indexed cache of
     * the fragments it has made.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Group> groupItems = new ArrayList<>();
        private final boolean isFromGroup;
        private final List<Fragment> mFragmentList = new ArrayList<>();
        /**
         * The page count reported to the pager. It changes only in notifyDataSetChanged, not in
         * setItems, so the two must be called together.
         */
        private int NUM_PAGES = 0;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Group> groups, boolean isFromGroup) {
            super(fm);
            groupItems.addAll(groups);
            this.isFromGroup = isFromGroup;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new Fragment();
            // Out-of-range positions, including every position when there are no groups, get a
            // blank Fragment that is not cached.
            if (validPosition(position)) {
                fragment = PlanningYearListDetailFragment.newInstance(groupItems.get(position), isFromGroup);
                // Pads the cache with nulls so that set works. For position 2 on an empty cache,
                // it becomes [null, null, fragment].
                while (mFragmentList.size() <= position)
                    mFragmentList.add(null);
                mFragmentList.set(position, fragment);
            }
            return fragment;
        }

        public Fragment getFragmentAtPosition(int position) {
            // Returns the cached fragment if there is one; otherwise getItem builds and caches a
            // new one.
            return position < mFragmentList.size() && mFragmentList.get(position) != null ? mFragmentList.get(position) : getItem(position);
        }

        private boolean validPosition(int position) {
            return (groupItems.size() > 0 && position >= 0 && position < groupItems.size());
        }

        public void setItems(List<Group> groups) {
            groupItems.clear();
            mFragmentList.clear();
            groupItems.addAll(groups);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on each
            // notifyDataSetChanged, so the pages reflect the current groups.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // No page state is saved or restored, so pages are rebuilt from the group list rather
            // than from saved fragment state.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void notifyDataSetChanged() {
            NUM_PAGES = groupItems.size();
            super.notifyDataSetChanged();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (NullPointerException nullPointerException) {
                // A NullPointerException during a pager update is logged to Crashlytics instead of
                // propagating.
                FirebaseCrashlytics.getInstance().log("PlanningYearViewController");
            }
        }
    }

}
