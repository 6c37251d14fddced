/*
 * Base for plain fragments: keeps the hosting BaseActivity from onAttach and forwards progress
 * loading calls to it only while attached. It registers with IQIController when its view is
 * created and unregisters when the view is destroyed, so events reach it only while its view
 * exists.
 */
package com.lanvilia.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.lanvilia.android.activity.BaseActivity;
import com.lanvilia.android.controller.IQIController;

public class BaseFragment extends Fragment {

    protected BaseActivity mBaseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBaseActivity = (BaseActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IQIController.getInstance().registerForEvents(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        IQIController.getInstance().unregisterForEvents(this);
    }

    public void onEventBackgroundThread(Object event) {

    }

    /**
     * getActivity is null before attach and after detach, which is why the progress helpers check
     * this first.
     */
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
}
