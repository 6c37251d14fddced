/*
 * Shared frame for list screens: subclasses supply the adapter, argument parsing and fetchData,
 * and this class wires them into the fragment lifecycle. onCreate registers for IQIController
 * events, reads arguments and sets the adapter; onViewCreated finds the loading and empty views,
 * tints overscroll, adds a paging footer and fetches when the adapter is empty. Registration lasts
 * until onDestroy, so events still arrive while the view is gone.
 */
package com.lanvilia.android.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.BaseActivity;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.widget.EmptyView;
import com.lanvilia.android.widget.ListViewFooter;
import com.lanvilia.android.widget.LoadingView;
import com.belvadex.library.utils.AlertDialogUtils;

public abstract class BaseListFragment extends ListFragment implements MainActivity.ActionBarTitleConfigurer {

    protected BaseActivity mBaseActivity;
    LoadingView mLoadingView;
    EmptyView mEmptyView;
    /**
     * Starts at 1 and is what onViewCreated passes to fetchData; nothing in this class changes it.
     */
    protected int page = 1;
    private ListViewFooter mFooter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IQIController.getInstance().registerForEvents(this);

        // Must come before getAdapter: the subclasses build their adapter from state that
        // readArguments sets, such as the parsed dream or alarm.
        readArguments();

        setListAdapter(getAdapter());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBaseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingView = (LoadingView) view.findViewById(R.id.loading_view);
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);

        brandGlowEffect(getListView().getContext());

        // The footer exists only from here on, so loadMoreCompleted and loadMoreStarted must not
        // run before onViewCreated.
        mFooter = new ListViewFooter(getActivity());
        getListView().addFooterView(mFooter);

        loadMoreCompleted();

        // Fetches only when the adapter is empty, so a view recreated over an adapter that still
        // holds rows keeps them instead of reloading.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            fetchData(page);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets MainActivity re-read the title from getTitle each time this screen comes back to
        // the front; other hosts are left alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateActionBarTitle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IQIController.getInstance().unregisterForEvents(this);
    }

    public void onEventBackgroundThread(Object event) {

    }

    public boolean isUsable() {
        return getActivity() != null;
    }

    public void showProgressLoading(String message) {
        if (isUsable()) {
            mBaseActivity.showProgressLoading(message);
        }
    }

    public void hideProgressLoading() {
        if (isUsable()) {
            mBaseActivity.hideProgressLoading();
        }
    }

    public void loadMoreCompleted() {
        mFooter.hideLoadingView();
    }

    public void loadMoreStarted() {
        mFooter.showLoadingView();
    }


    /**
     * Resolves the theme's overflowColor and tints the platform overscroll glow and edge drawables
     * with it in SRC_IN mode, which keeps their shape and replaces their color.
     */
    private void brandGlowEffect(Context context) {
        try {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.overflowColor, typedValue, true);
            int brandColor = typedValue.data;
            //glow
            int edgeGlowId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = context.getResources().getDrawable(edgeGlowId);
            androidGlow.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
            //edge
            int androidEdgeId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
            Drawable androidEdge = context.getResources().getDrawable(androidEdgeId);
            androidEdge.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            //do nothing
        }
    }


    protected void showLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    protected void showEmptyView() {
        showEmptyView(getString(R.string.no_dreams_yet), getString(R.string.add_a_new_one_right_now));
    }

    /**
     * With rows already listed, the message appears as an alert dialog so the list stays visible;
     * e.g. an error over 3 rows shows a dialog, while over 0 rows it fills the empty view.
     */
    protected void showEmptyView(String title, String message) {

        if (getAdapter().getCount() != 0) {
            AlertDialogUtils.showSimpleAlertDialog(mBaseActivity, title, message);
        } else {
            if (mEmptyView != null) {
                mEmptyView.setTitle(title);
                mEmptyView.setMessage(message);

                mEmptyView.setVisibility(View.VISIBLE);

            }
        }

    }


    protected void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Called repeatedly by this class; the subclasses here create their adapter on the first call
     * and return the same instance afterwards.
     */
    protected abstract BaseAdapter getAdapter();

    protected abstract void readArguments();

    /**
     * Receives page from onViewCreated; the subclasses here either ignore the value or do nothing.
     */
    protected abstract void fetchData(int page);

}
