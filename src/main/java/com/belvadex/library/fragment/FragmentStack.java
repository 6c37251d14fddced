package com.belvadex.library.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of fragments shown in one container of an Activity. push() puts a fragment on top of the
 * current one, which is detached (its view is destroyed, its state kept); pop() removes the top
 * fragment and attaches the one below again; replace() clears the stack and starts it again with a
 * single fragment. The changes of push, replace and pop(false) are applied by commit(), after which
 * the listener is told the new count and the fragment on top.
 */
public class FragmentStack {

    /**
     * Told the new size of the stack and its top fragment after each committed change.
     */
    public interface OnStackChangedListener {
        void onStackChanged(int count, Fragment fragment);
    }

    private static final String STATE_COUNT = FragmentStack.class.getName() + ".count";
    private static final String STATE_FRAGMENT = FragmentStack.class.getName() + ".fragment.";

    private final Activity mActivity;
    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final OnStackChangedListener mListener;
    private final List<Fragment> mStack = new ArrayList<Fragment>();
    private FragmentTransaction mTransaction;

    private FragmentStack(Activity activity, int containerId, OnStackChangedListener listener) {
        mActivity = activity;
        mFragmentManager = activity.getFragmentManager();
        mContainerId = containerId;
        mListener = listener;
    }

    public static FragmentStack forContainer(Activity activity, int containerId, OnStackChangedListener listener) {
        return new FragmentStack(activity, containerId, listener);
    }

    public void push(Class<? extends Fragment> fragmentClass, String tag) {
        push(fragmentClass, tag, null);
    }

    public void push(Class<? extends Fragment> fragmentClass, String tag, Bundle args) {
        FragmentTransaction transaction = getTransaction();
        if (!mStack.isEmpty()) {
            transaction.detach(mStack.get(mStack.size() - 1));
        }
        Fragment fragment = Fragment.instantiate(mActivity, fragmentClass.getName(), args);
        transaction.add(mContainerId, fragment, tag);
        mStack.add(fragment);
    }

    /**
     * Removes every fragment of the stack, so the new one is the only one left.
     */
    public void replace(Class<? extends Fragment> fragmentClass, String tag) {
        FragmentTransaction transaction = getTransaction();
        for (Fragment fragment : mStack) {
            transaction.remove(fragment);
        }
        mStack.clear();
        push(fragmentClass, tag, null);
    }

    /**
     * Removes the top fragment and shows the one below it.
     *
     * @param commit true to apply the change at once, false to leave it for commit()
     * @return false, and nothing changes, when the top fragment is the last one
     */
    public boolean pop(boolean commit) {
        if (mStack.size() <= 1) {
            return false;
        }
        FragmentTransaction transaction = getTransaction();
        transaction.remove(mStack.remove(mStack.size() - 1));
        transaction.attach(mStack.get(mStack.size() - 1));
        if (commit) {
            commit();
        }
        return true;
    }

    public void commit() {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
            if (mListener != null) {
                mListener.onStackChanged(mStack.size(), mStack.isEmpty() ? null : mStack.get(mStack.size() - 1));
            }
        }
    }

    /**
     * The fragments themselves are saved by the FragmentManager; only the order is kept here.
     */
    public void saveState(Bundle outState) {
        commit();
        outState.putInt(STATE_COUNT, mStack.size());
        for (int i = 0; i < mStack.size(); i++) {
            mFragmentManager.putFragment(outState, STATE_FRAGMENT + i, mStack.get(i));
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        mStack.clear();
        int count = savedInstanceState.getInt(STATE_COUNT, 0);
        for (int i = 0; i < count; i++) {
            Fragment fragment = mFragmentManager.getFragment(savedInstanceState, STATE_FRAGMENT + i);
            if (fragment != null) {
                mStack.add(fragment);
            }
        }
        if (mListener != null) {
            mListener.onStackChanged(mStack.size(), mStack.isEmpty() ? null : mStack.get(mStack.size() - 1));
        }
    }

    /**
     * Shows a dialog built with no arguments, unless one with the same tag is already shown.
     */
    public void showDialog(Class<? extends DialogFragment> dialogClass, String tag) {
        if (mFragmentManager.findFragmentByTag(tag) == null) {
            DialogFragment dialog = (DialogFragment) Fragment.instantiate(mActivity, dialogClass.getName());
            dialog.show(mFragmentManager, tag);
            mFragmentManager.executePendingTransactions();
        }
    }

    public void dismissDialog(String tag) {
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
    }

    private FragmentTransaction getTransaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
