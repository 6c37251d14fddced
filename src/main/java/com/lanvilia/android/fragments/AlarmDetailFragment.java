/*
 * Edits one alarm in a list screen. The alarm travels as JSON in the fragment arguments and is
 * parsed into mAlarm before the adapter is built. The adapter reports save or delete back through
 * the listener callbacks, and each callback acts on the alarm and then pops this screen off the
 * activity stack.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;

import com.lanvilia.android.R;
import com.lanvilia.android.adapters.AlarmDetailAdapter;
import com.lanvilia.android.model.IQIAlarm;
import com.google.gson.Gson;
import com.belvadex.library.ga.GAUtils;

public class AlarmDetailFragment extends BaseListFragment implements AlarmDetailAdapter.OnActionsListener {

    public static final String TAG = AlarmDetailFragment.class.getSimpleName();

    public static final String ARG_ALARM = AlarmDetailFragment.class.getName() + ".ARG_ALARM";

    private AlarmDetailAdapter mAdapter;
    private IQIAlarm mAlarm;

    /**
     * A null alarm becomes a new IQIAlarm, so arguments built here always hold JSON; the Gson
     * round trip means the screen edits its own copy, not the caller's object.
     */
    public static Bundle createArguments(IQIAlarm alarm) {

        if (alarm == null) {
            alarm = new IQIAlarm();
        }

        String data = new Gson().toJson(alarm);

        Bundle args = new Bundle();
        args.putString(ARG_ALARM, data);

        return args;
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Edit alarm");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    @Override
    public String getTitle() {
        return getString(R.string.edit_alarm);
    }

    /**
     * Runs from BaseListFragment.onCreate before getAdapter, so mAlarm is set when the adapter
     * first reads it; missing arguments or JSON fall back to a new alarm.
     */
    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String data = args.getString(ARG_ALARM);
            if (data != null) {
                mAlarm = new Gson().fromJson(data, IQIAlarm.class);
            }
        }

        if (mAlarm == null) {
            mAlarm = new IQIAlarm();
        }
    }

    /**
     * Built once; later calls return the same adapter, so replacing mAlarm after the first call
     * would not reach it.
     */
    @Override
    protected AlarmDetailAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new AlarmDetailAdapter();
            mAdapter.setAlarm(mAlarm);
            mAdapter.setListener(this);
        }
        return mAdapter;
    }

    @Override
    protected void fetchData(int page) {

    }


    @Override
    public void onSaveAlarm(IQIAlarm alarm) {
        alarm.save();
        mBaseActivity.getStack().pop(true);
    }

    @Override
    public void onDeleteAlarm(IQIAlarm alarm) {
        alarm.remove();
        mBaseActivity.getStack().pop(true);
    }
}
