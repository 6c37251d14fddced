/*
 * Lists dream entries in pages or, when created with a dream argument, the dreams similar to that
 * one in a single request. BaseListFragment drives it through readArguments, getAdapter and
 * fetchData. IQIController answers with events, which the onEventMainThread methods apply to the
 * adapter. Scrolling to the end calls onLoadMore, which turns the item offset into a page number
 * and fetches that page. Picking a dream, or the add menu item, pushes DreamDetailFragment onto
 * the activity stack.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lanvilia.android.R;
import com.lanvilia.android.adapters.JournalAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.DreamDeletedEvent;
import com.lanvilia.android.events.DreamFetchedEvent;
import com.lanvilia.android.events.DreamsFetchedEvent;
import com.lanvilia.android.model.IQIDream;
import com.google.gson.Gson;
import com.belvadex.library.ga.GAUtils;

public class JournalFragment extends BaseListFragment implements JournalAdapter.OnDreamSelected, JournalAdapter.OnLoadMore {

    public static final String TAG = JournalFragment.class.getSimpleName();

    /**
     * Bundle key built from the full class name; its presence holds the dream as JSON and switches
     * the list to the similar-dreams mode.
     */
    public final static String ARG_DREAM = JournalFragment.class.getName() + ".ARG_DREAM";

    /**
     * A reply with exactly this many dreams is taken to mean that more pages may follow.
     */
    private final static int DREAMS_PER_REQUEST = 15;

    private JournalAdapter mAdapter;
    /**
     * Null for the paged journal, and set from the arguments for the similar-dreams list.
     */
    private IQIDream mDream;

    public static Bundle createArguments(IQIDream dream) {
        // The dream travels through the Bundle as a Gson JSON string and is parsed back in
        // readArguments.
        String data = new Gson().toJson(dream);
        Bundle args = new Bundle();
        args.putString(ARG_DREAM, data);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the add item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter outlives the view, so the selection listener is set here and cleared again
        // in onDestroyView.
        getAdapter().setOnDreamSelected(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getAdapter().setOnDreamSelected(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Journal");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    //--------------------------------------------------------------------------------------------
    // Action Bar Menu Interactions
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Only the add item is handled here; other items go to the superclass.
            case R.id.action_add_dream:
                actionAddDream();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void actionAddDream() {
        // Pushes DreamDetailFragment with no dream and the flag set to true, then commits.
        mBaseActivity.getStack().push(DreamDetailFragment.class, DreamDetailFragment.TAG, DreamDetailFragment.createArguments(null, true));
        mBaseActivity.getStack().commit();
    }

    //--------------------------------------------------------------------------------------------
    // BaseListFragment Methods
    //--------------------------------------------------------------------------------------------

    @Override
    protected JournalAdapter getAdapter() {
        // Created on first use and reused afterwards, so the loaded dreams stay in it for as long
        // as this fragment lives.
        if(mAdapter == null){
            mAdapter = new JournalAdapter(getActivity(), this, this);
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if(args != null){
            String data = args.getString(ARG_DREAM);
                // A missing key leaves mDream null, which means the paged journal.
                if(data != null){
                mDream = new Gson().fromJson(data, IQIDream.class);
            }
        }
    }

    @Override
    protected void fetchData(int page) {
        hideEmptyView();
        // Similar dreams come from one request with no page: the page argument is ignored and the
        // loading view is always shown.
        if(mDream != null){
            showLoadingView();
            IQIController.getInstance().fetchSimilarDreams(mDream);
        } else {
            // Only the first page shows the full loading view; later pages rely on the load-more
            // state started in onLoadMore.
            if(page == 1)
                showLoadingView();
            IQIController.getInstance().fetchDreams(page);
        }
    }

    //--------------------------------------------------------------------------------------------
    // ActionBarTitleConfigurer Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public String getTitle() {
        return getString(R.string.journal);
    }

    //--------------------------------------------------------------------------------------------
    // EventFetcher Events
    //--------------------------------------------------------------------------------------------

    public void onEventMainThread(DreamFetchedEvent event) {
        // An event with an error or without a dream leaves the list unchanged.
        if (event.getError() == null && event.getDream() != null) {
            // A new dream is not in the list yet: the list is fetched again when it shows.
            if (!getAdapter().getDreams().contains(event.getDream())) {
                page = 1;
                getAdapter().clear();
            }
            getAdapter().updateDream(event.getDream());
        }
    }

    public void onEventMainThread(DreamDeletedEvent event) {
        if (event.getError() == null && event.getDream() != null) {
            // A failed deletion leaves the row in place.
            getAdapter().removeDream(event.getDream());
        }
    }

    public void onEventMainThread(DreamsFetchedEvent event) {
        // Only the list on screen asked for it: one under another screen is detached. A page it
        // asked for before it was covered is dropped, so its next scroll to the end asks again.
        if (isDetached()) {
            getAdapter().addDreams(null, true);
            return;
        }
        // Both the load-more and the loading indicators stop before the result is examined, so
        // they stop on errors too.
        loadMoreCompleted();
        hideLoadingView();
        if (event.getError() == null) {
            // Page 1 replaces the list and later pages append to it; the flag is true only for a
            // full page, so 15 dreams gives true and 7 gives false.
            if (page == 1)
                getAdapter().setDreams(event.getDreams(), event.getDreams().size() == DREAMS_PER_REQUEST);
            else
                getAdapter().addDreams(event.getDreams(), event.getDreams().size() == DREAMS_PER_REQUEST);

            // An empty result shows the no-similar-dreams text in that mode, or the default empty
            // view otherwise.
            if(getAdapter().getCount() == 0){
                if(mDream != null){
                    showEmptyView(getString(R.string.no_similar_dreams), null);
                } else {
                    showEmptyView();
                }
            }
        } else {
            // The message shown is the localized message of the error's cause.
            showEmptyView(getString(R.string.error), event.getError().getCause().getLocalizedMessage());
        }

    }

    //--------------------------------------------------------------------------------------------
    // OnDreamSelected Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onDreamSelected(IQIDream dream) {
        // The tag includes the dream id, so the detail screen of each dream gets its own stack
        // tag.
        mBaseActivity.getStack().push(DreamDetailFragment.class, DreamDetailFragment.TAG + dream.id, DreamDetailFragment.createArguments(dream, false));
        mBaseActivity.getStack().commit();
    }

    //--------------------------------------------------------------------------------------------
    // OnLoadMore Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onLoadMore(int start) {
        // The similar-dreams list is a single request and never loads more.
        if(mDream == null){
            loadMoreStarted();
            // start is the number of dreams already shown, and integer division gives the next
            // page: 0 gives page 1, 15 or 20 give page 2, and 30 gives page 3.
            page = (start / DREAMS_PER_REQUEST) + 1;
            fetchData(page);
        }
    }
}
