/*
 * Shows statistics in a list and opens a blank dream editor from the menu. fetchData shows the
 * loading view and asks IQIController for statistics. The answer arrives as a
 * StatisticsFetchedEvent handled on the main thread, which fills the adapter or shows the error.
 * Dream save and delete events only mark the data dirty, and the next onResume fetches again.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanvilia.android.R;
import com.lanvilia.android.adapters.AnalyzeAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.DreamDeletedEvent;
import com.lanvilia.android.events.DreamFetchedEvent;
import com.lanvilia.android.events.StatisticsFetchedEvent;
import com.belvadex.library.ga.GAUtils;

public class AnalyzeFragment extends BaseListFragment {

    public static final String TAG = AnalyzeFragment.class.getSimpleName();

    private AnalyzeAdapter mAdapter;
    /**
     * Set by dream save or delete events and cleared when statistics arrive; the base class stays
     * registered from onCreate to onDestroy, so these events reach this fragment while another
     * screen is on top.
     */
    private boolean mDirty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mDirty){
            fetchData(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Analyze");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_add_dream:
                actionAddDream();
                handled = true;
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * true asks the detail screen to open a new dream already in edit mode.
     */
    private void actionAddDream() {
        mBaseActivity.getStack().push(DreamDetailFragment.class, DreamDetailFragment.TAG, DreamDetailFragment.createArguments(null, true));
        mBaseActivity.getStack().commit();
    }

    @Override
    protected AnalyzeAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new AnalyzeAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {

    }

    /**
     * The argument is ignored: every call makes the same fetchStatistics request, so the first
     * load from onViewCreated and a dirty refresh from onResume behave alike.
     */
    @Override
    protected void fetchData(int start) {
        hideEmptyView();
        showLoadingView();
        IQIController.getInstance().fetchStatistics();
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Clears mDirty on both success and failure, so a failed refresh is not retried on the next
     * resume unless another dream event arrives.
     */
    public void onEventMainThread(StatisticsFetchedEvent event) {
        loadMoreCompleted();
        hideLoadingView();
        mDirty = false;
        if (event.getError() == null) {
            getAdapter().setStatistics(event.getStatistics());

            if (getAdapter().getCount() == 0) {
                showEmptyView();
            }
        } else {
            // Through showEmptyView, the error appears as a dialog when rows are already listed
            // and in the empty view otherwise.
            showEmptyView(getString(R.string.error), event.getError().getCause().getLocalizedMessage());
        }
    }

    public void onEventMainThread(DreamFetchedEvent event){
        mDirty = true;
    }

    public void onEventMainThread(DreamDeletedEvent event){
        mDirty = true;
    }
}
