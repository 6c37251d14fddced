/*
 * Shows the settings of one alarm as a fixed list of four rows: time, sound, vibrate, and
 * save/delete actions. Row order follows the AlarmDetailRow enum, and each position is its own
 * view type, so a recycled view always returns to the kind of holder that built it. Each nested
 * holder inflates its row, injects its views, stores itself in the view's tag and binds the shared
 * alarm. Changes to time, sound and vibrate are written straight into that alarm object. Only the
 * actions row hands the alarm to the OnActionsListener to be saved or deleted; the adapter itself
 * stores nothing. With no alarm set, the list has no rows.
 */
package com.lanvilia.android.adapters;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIAlarm;
import com.lanvilia.android.model.IQIAlarm.IQIAlarmSound;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

import java.util.Calendar;

public class AlarmDetailAdapter extends BaseAdapter {
    
    /**
     * Receives the bound alarm, with any edits the rows have already made to it, when the user
     * taps save or delete.
     */
    public static interface OnActionsListener {
        void onSaveAlarm(IQIAlarm alarm);
        void onDeleteAlarm(IQIAlarm alarm);
    }
    
    /**
     * Declaration order sets row order, because getView takes the constant at the list position.
     * Adding a constant adds both a row and a view type.
     */
    enum AlarmDetailRow {
        AlarmDetailRowTime,
        AlarmDetailRowSound,
        AlarmDetailRowVibrate,
        AlarmDetailRowActions
    }
    
    private IQIAlarm mAlarm;
    private OnActionsListener mListener;
    
    public AlarmDetailAdapter() {
    }

    public IQIAlarm getAlarm() {
        return mAlarm;
    }

    /**
     * Stores the caller's object as it is, so the rows change that same alarm. Redrawing rebinds
     * every row to it.
     */
    public void setAlarm(IQIAlarm alarm) {
        mAlarm = alarm;
        notifyDataSetChanged();
    }
    
    public OnActionsListener getListener() {
        return mListener;
    }

    public void setListener(OnActionsListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Without an alarm there are no rows, so getView, which every holder uses to read the
        // alarm, is not reached.
        return mAlarm == null ? 0 : AlarmDetailRow.values().length;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing items; the kind of row comes from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The position is also the view type, so a recycled convertView always has the layout and
        // tag class that its holder's cast expects.
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the row count, because getItemViewType returns positions 0 to 3 as types.
        return AlarmDetailRow.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions run from 0 to getCount() - 1, which stays inside values().
        AlarmDetailRow row = AlarmDetailRow.values()[position];
        switch (row) {
        case AlarmDetailRowTime:
            convertView = TimeViewHolder.createAndBindView(parent.getContext(), convertView, parent, mAlarm);
            break;
        case AlarmDetailRowSound:
            convertView = SoundViewHolder.createAndBindView(parent.getContext(), convertView, parent, mAlarm);
            break;
        case AlarmDetailRowVibrate:
            convertView = VibrateViewHolder.createAndBindView(parent.getContext(), convertView, parent, mAlarm);
            break;
        case AlarmDetailRowActions:
            convertView = ActionsViewHolder.createAndBindView(parent.getContext(), convertView, parent, mAlarm, mListener);
            break;
        }
        return convertView;
    }
    
    private static class TimeViewHolder {
        
        @InjectView(R.id.alarm_time)    
        TextView alarmTime;
        
        /**
         * Create and bind alarm time view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or <code>null</code> if there is no recycling view
         * @param parent the parent view
         * @param alarm the alarm to bind
         * @return the time view for the given alarm
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIAlarm alarm) {
            final TimeViewHolder holder;

            // A new row is inflated, injected and tagged with its holder. A recycled row reuses
            // the tagged holder; the cast holds because each view type has only one kind of row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_alarm_time, parent, false);
                holder = new TimeViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (TimeViewHolder) convertView.getTag();
            }
            
            // The listener is set again on every bind, replacing the earlier one, so a tap always
            // edits the alarm bound now.
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    holder.showTimePicker(v.getContext(), alarm);
                }
            });
            
            holder.alarmTime.setText(alarm.getAlarmTime());
            
            return convertView;
            
        }
        
        
        /**
         * Opens a 24-hour picker that starts at the alarm's hour and minute. A chosen time keeps
         * the year, month and day of the alarm's date, replaces the hour and minute, and sets
         * seconds to zero. For example, 06:45:20 picked as 07:10 becomes 07:10:00 on the same day.
         */
        private void showTimePicker(Context context, final IQIAlarm alarm) {
            
            final Calendar c = Calendar.getInstance();
            c.setTime(alarm.date);
            
            TimePickerDialog tpd = new TimePickerDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // The new time is applied only while the picker view is shown;
                            // otherwise the callback leaves the alarm unchanged.
                            if (timePicker.isShown()){
                                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay,  minute, 0);
                                alarm.date = c.getTime();
                                // Updates this holder's own text field directly, without notifying
                                // the adapter.
                                alarmTime.setText(alarm.getAlarmTime());
                            }                         
                        }
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);

            tpd.show();
        }
        
    }
    
    private static class SoundViewHolder {
        
        @InjectView(R.id.alarm_sound)
        TextView alarmSound;
        
        /**
         * Preview player for the sound picker. There is at most one per holder, because playSound
         * stops and releases the previous player before creating another.
         */
        MediaPlayer mediaPlayer;
        
        /**
         * Create and bind the alarm sound view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or <code>null</code> if there is no recycling view
         * @param parent the parent view
         * @param alarm the alarm to bind
         * @return the sound view for the given alarm
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIAlarm alarm) {
            
            SoundViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_alarm_sound, parent, false);
                holder = new SoundViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (SoundViewHolder) convertView.getTag();
            }

            // Final copies so the click listener can capture the holder and context.
            final SoundViewHolder finalHolder = holder;
            final Context finalContext = context;
            
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finalHolder.showSoundPicker(finalContext, alarm);
                }
            });
            
            holder.alarmSound.setText(alarm.sound.name);
            return convertView;
        }
        
        /**
         * Lists every sound by its toString and preselects the alarm's current sound. If that
         * sound is not in the list, indexOf returns -1 and no item starts checked. Picking an item
         * writes it into the alarm at once and plays a preview. OK stops the preview and shows the
         * new name. Any cancel stops the preview and restores the sound kept in previousSound.
         */
        private void showSoundPicker(final Context context, final IQIAlarm alarm) {
            
            String[] sounds = new String[IQIAlarmSound.allSounds.size()];
            for (int i = 0; i < IQIAlarmSound.allSounds.size(); i++) {
                sounds[i] = IQIAlarmSound.allSounds.get(i).toString();
            }
            
            final int currentSound = IQIAlarmSound.allSounds.indexOf(alarm.sound);
            // Kept outside the dialog so a cancel can undo picks that were already written into
            // the alarm.
            final IQIAlarmSound previousSound = alarm.sound;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            builder.setSingleChoiceItems(sounds, currentSound, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alarm.sound = IQIAlarmSound.allSounds.get(which);
                    playSound(context, alarm.sound.resId);
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopSound();
                    // Shows the name field in the row, while the list above uses toString.
                    alarmSound.setText(alarm.sound.name);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelled as by back, through the listener below.
                    dialog.cancel();
                }
            });

            // Cancel, back or a tap outside restores the sound the alarm had before the dialog.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopSound();
                    alarm.sound = previousSound;
                }
            });
            
            builder.show();
        }
        
        /**
         * Each pick starts a new player for the chosen resource. The player does not loop, so the
         * preview ends by itself at the end of the sound.
         */
        private void playSound(Context context, int resid) {
            stopSound();
            mediaPlayer = MediaPlayer.create(context, resid);
            mediaPlayer.start();
        }

        /**
         * Clears the field after release, so later calls do nothing until playSound creates
         * another player.
         */
        private void stopSound() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
    
    private static class VibrateViewHolder {
        
        @InjectView(R.id.alarm_vibrate)
        Switch alarmVibrate;
        
        /**
         * Create and bind the alarm vibrate view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or <code>null</code> if there is no recycling view
         * @param parent the parent view
         * @param alarm the alarm to bind
         * @return the vibrate view for the given alarm
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIAlarm alarm) {
            
            VibrateViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_alarm_vibrate, parent, false);
                holder = new VibrateViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (VibrateViewHolder) convertView.getTag();
            }

            // The new listener replaces the one from the alarm this row showed before, so that
            // alarm is no longer changed. Because the listener is attached before setChecked,
            // binding can fire it, but it only writes back the alarm's own vibrate value.
            holder.alarmVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.vibrate = isChecked;
                }
            });
            holder.alarmVibrate.setChecked(alarm.vibrate);
            
            return convertView;
        }
        
        
    }
    
    private static class ActionsViewHolder {
        
        @InjectView(R.id.delete_alarm_button)
        View deleteButton;
        
        @InjectView(R.id.save_alarm_button)
        View saveButton;
        
        /**
         * Create and bind the alarm actions view
         * 
         * @param context context to use for getting the layout inflater 
         * @param convertView view to recycle, or <code>null</code> if there is no recycling view
         * @param parent the parent view
         * @param alarm the alarm to bind
         * @param listener the listener notified of save and delete actions
         * @return the actions view for the given alarm
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, 
                final IQIAlarm alarm, OnActionsListener listener) {
            
            // The listener is captured when the row is bound; a later setListener call takes
            // effect only on the next bind.
            final OnActionsListener finalListener = listener;
            
            ActionsViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_alarm_actions, parent, false);
                holder = new ActionsViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ActionsViewHolder) convertView.getTag();
            }

            // Every alarm can be saved. With a null listener, both buttons do nothing when tapped.
            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (finalListener != null) {
                        finalListener.onSaveAlarm(alarm);
                    }
                }
            });
            
            // Hide delete button for new alarms
            if (alarm.id == 0) {
                // An id of 0 hides delete; any other id shows it and sets its listener.
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                // Visibility is set in both branches, because a recycled row would otherwise keep
                // the delete state of the alarm it showed last.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (finalListener != null) {
                            finalListener.onDeleteAlarm(alarm);
                        }
                    }
                });
            }
            
            return convertView;
        }
        
        
    }

}
