package com.lanvilia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIAlarm;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all alarms plus one trailing row that opens sleep mode. The trailing row appears only when
 * at least one alarm exists.
 */
public class AlarmsAdapter extends BaseAdapter {
    
    private List<IQIAlarm> mAlarms = new ArrayList<IQIAlarm>();
    
    private Context mContext;
    
    public AlarmsAdapter(Context context) {
        mContext = context;
        refresh();
    }

    public List<IQIAlarm> getAlarms() {
        return mAlarms;
    }

    @Override
    public int getCount() {
        // For example, 3 alarms give 4 rows, the last being sleep mode. With no alarms the list is
        // empty.
        return (mAlarms.size() == 0) ? 0 : mAlarms.size() + 1;
    }

    @Override
    public IQIAlarm getItem(int position) {
        // A position past the last alarm yields null. That is how the trailing row is recognized.
        IQIAlarm alarm = null;
        try {
            alarm = mAlarms.get(position);
        } catch (Exception e) {
        }
        return alarm;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Type 0 is an alarm row and type 1 is the sleep mode row. The values must stay below
        // getViewTypeCount.
        return getItem(position) != null ? 0 : 1;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Get an alarm view, or the sleep mode view for the row after the last alarm
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemViewType(position) == 0 ? 
                AlarmViewHolder.createAndBindView(mContext, convertView, parent, getItem(position)) :
                    SleepModeViewHolder.createAndBindView(mContext, convertView, parent);
    }

    public void refresh() {
        // Replaces the list object, so callers should read getAlarms again after a refresh.
        mAlarms = IQIAlarm.getAllAlarms();
        notifyDataSetChanged();
    }
    
    private static class AlarmViewHolder {
        
        @InjectView(R.id.alarm_time)
        TextView alarmTime;
        
        @InjectView(R.id.alarm_info)
        TextView alarmInfo;
        
        @InjectView(R.id.alarm_active)
        Switch switchActive;
        
        
        /**
         * Create and bind the alarm view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or null if there is no recycling view
         * @param parent the parent view
         * @param alarm the alarm model to use for data binding
         * @return the view for the given alarm
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIAlarm alarm) {
            
            AlarmViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_alarm, parent, false);
                holder = new AlarmViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (AlarmViewHolder) convertView.getTag();
            }          
            
            // Null only for the sleep mode position, which uses its own holder.
            if (alarm != null) {
                
                holder.alarmTime.setText(alarm.getAlarmTime());
                // Sleep mode offers snooze for every alarm; vibrate is a separate setting.
                holder.alarmInfo.setText(String.format("%s, %s", alarm.sound.name, context.getString(R.string.snoozable)));
                
                // Detach the listener of a recycled row so it does not save the previous alarm
                holder.switchActive.setOnCheckedChangeListener(null);
                holder.switchActive.setChecked(alarm.active);
                holder.switchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        alarm.active = isChecked;
                        // Each toggle is saved immediately; there is no separate save step.
                        alarm.save();
                    }
                });
            }
            
            return convertView;
        }
        
    }
    
    private static class SleepModeViewHolder {
        
        /**
         * Create and bind the sleepmode view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or null if there is no recycling view
         * @param parent the parent view
         * @return the view for sleepmode
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent) {
            
            SleepModeViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_sleep_mode, parent, false);
                holder = new SleepModeViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (SleepModeViewHolder) convertView.getTag();
            }          
            
            // No views to bind. The holder only marks the tag for recycling.
            return convertView;
        }
        
    }

}
