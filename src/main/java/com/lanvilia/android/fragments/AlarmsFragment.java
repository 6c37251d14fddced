/*
 * Lists alarms and routes taps. The add menu item and alarm rows open AlarmDetailFragment through
 * the activity stack, while the last adapter row starts sleep mode for the first active alarm. The
 * adapter is refreshed on every resume, so edits made in the detail screen show on return;
 * fetchData and readArguments are empty because the list comes from the adapter's refresh.
 */
package com.lanvilia.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.SleepModeActivity;
import com.lanvilia.android.adapters.AlarmsAdapter;
import com.lanvilia.android.model.IQIAlarm;
import com.belvadex.library.ga.GAUtils;

import java.util.List;

public class AlarmsFragment extends BaseListFragment {

    public static final String TAG = AlarmsFragment.class.getSimpleName();

    private AlarmsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getAdapter().refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Alarms");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    /**
     * The last adapter position is treated as the sleep-mode row, not an alarm; e.g. with a count
     * of 4, position 3 starts sleep mode and positions 0 to 2 open the alarm editor.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == getAdapter().getCount() - 1) {
            actionSleepMode();
        } else {
            IQIAlarm alarm = getAdapter().getItem(position);
            actionEditAlarm(alarm);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_alarm, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the add-alarm item is handled here; any other item falls through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_add_alarm:
                actionAddAlarm();
                handled = true;
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public String getTitle() {
        return getString(R.string.alarms);
    }

    @Override
    protected AlarmsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new AlarmsAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {

    }


    @Override
    protected void fetchData(int page) {

    }

    /**
     * Passing null makes createArguments supply a new IQIAlarm, so the detail screen opens on a
     * blank alarm.
     */
    private void actionAddAlarm() {
        mBaseActivity.getStack().push(AlarmDetailFragment.class, AlarmDetailFragment.TAG, AlarmDetailFragment.createArguments(null));
        mBaseActivity.getStack().commit();
    }

    private void actionEditAlarm(IQIAlarm alarm) {
        mBaseActivity.getStack().push(AlarmDetailFragment.class, AlarmDetailFragment.TAG, AlarmDetailFragment.createArguments(alarm));
        mBaseActivity.getStack().commit();
    }

    /**
     * Picks the first alarm with active set, in adapter order; if no alarm is active, nothing
     * happens.
     */
    private void actionSleepMode() {
        List<IQIAlarm> alarms = getAdapter().getAlarms();

        // Search for an active alarm
        IQIAlarm alarm = null;
        for (IQIAlarm currentAlarm : alarms) {
            if (currentAlarm.active) {
                alarm = currentAlarm;
                break;
            }
        }

        if (alarm != null) {
            SleepModeActivity.show(getActivity(), alarm);
        }
    }

}
