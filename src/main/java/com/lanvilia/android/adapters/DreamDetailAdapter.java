/*
 * Builds the rows of one dream's detail screen for a ListView in either a read-only or an edit
 * mode, and writes edits straight back into the bound dream object. Each list position maps to one
 * DreamDetailRow constant. getView hands that row to a static holder class, which inflates or
 * reuses its layout, keeps the injected views in the view's tag and binds the dream's fields. In
 * edit mode the holders attach listeners that change the dream's title, narration, date, mood,
 * types, emotions, colours, words, role and privacy in place, so the caller reads the edits from
 * the same object it passed to setDream. The actions row forwards button taps to an
 * OnActionsListener, and setEdit switches modes by triggering a rebind through
 * notifyDataSetChanged.
 */
package com.lanvilia.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIColor;
import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.model.IQIDreamType;
import com.lanvilia.android.model.IQIEmotion;
import com.lanvilia.android.model.IQIMood;
import com.lanvilia.android.model.IQIWord;
import com.lanvilia.android.util.DateUtils;
import com.lanvilia.android.widget.CircleTextView;
import com.lanvilia.android.widget.ColorView;
import com.lanvilia.android.widget.EmotionView;
import com.lanvilia.android.widget.FixedFlowLayout;
import com.lanvilia.android.widget.FlowLayout;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.DisplayUnitsConverter;

import java.util.Calendar;
import java.util.List;

/**
 * Holds one dream, an edit flag and a listener; getCount is zero until a dream is set, so no row
 * is built before setDream.
 */
public class DreamDetailAdapter extends BaseAdapter {

    /**
     * Callbacks for the buttons of the actions row; each receives the dream that was bound when
     * that row was last built, which in edit mode already carries the in-place edits.
     */
    public interface OnActionsListener {
        public void onSimilarDreams(IQIDream dream);
        public void onEditDream(IQIDream dream);
        public void onShareDream(IQIDream dream);
        public void onSaveDream(IQIDream dream);
        public void onDeleteDream(IQIDream dream);
    }

    /**
     * Row order on screen is the declaration order: getView, isEnabled and getItemViewType index
     * values() by list position, so reordering constants reorders the rows and their view type
     * numbers, and adding one changes getCount and getViewTypeCount together.
     */
    enum DreamDetailRow {
        DreamDetailRowDate,
        DreamDetailRowNarration,
        DreamDetailRowMood,
        DreamDetailRowType,
        DreamDetailRowEmotion,
        DreamDetailRowColor,
        DreamDetailRowRole,
        DreamDetailRowThings,
        DreamDetailRowPlaces,
        DreamDetailRowPeople,
        DreamDetailRowPrivate,
        DreamDetailRowActions;
    }

    /**
     * Passed to every holder for layout inflation and string lookup.
     */
    private Context mContext;
    /**
     * Null means an empty list; once set, this same instance is changed by the edit-mode listeners
     * rather than copied.
     */
    private IQIDream mDream;
    private OnActionsListener mListener;
    /**
     * Selects between read-only and editable bindings; it starts false, so a new adapter shows the
     * read-only rows.
     */
    private boolean mEdit;

    public DreamDetailAdapter(Context context) {
        mContext = context;
        mEdit = false;
    }

    public IQIDream getDream() {
        return mDream;
    }
    /**
     * Replaces the bound dream and rebinds; passing null empties the list because getCount then
     * returns zero.
     */
    public void setDream(IQIDream mDream) {
        this.mDream = mDream;
        notifyDataSetChanged();
    }
    public OnActionsListener getListener() {
        return mListener;
    }
    /**
     * Does not notify: the actions row captures the listener when it is bound, so a listener set
     * after the row is drawn takes effect only on that row's next getView.
     */
    public void setListener(OnActionsListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Rebinds only on a real change, so repeated calls with the same value do nothing. A change
     * also changes the view types of the narration and colour rows, so those rows get views
     * inflated for the new mode.
     */
    public void setEdit(boolean edit) {
        if (this.mEdit != edit) {
            this.mEdit = edit;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false because isEnabled varies by row and mode, so the list has to ask about each
     * position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // In read-only mode no row is enabled. In edit mode every row except the actions row is
        // enabled, e.g. position 11 (actions) gives false and position 0 (date) gives true.
        boolean result = false;
        if (this.mEdit) {
            DreamDetailRow row = DreamDetailRow.values()[position];
            switch (row) {
                case DreamDetailRowActions:
                    result = false;
                    break;
                default:
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        // Either zero or the full set of twelve rows; no field is hidden, so a field the dream
        // leaves empty still gets its row.
        return mDream == null ? 0 : DreamDetailRow.values().length;
    }

    /**
     * Rows are not backed by item objects; all row data is read from mDream.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The rows are fixed, so the position alone identifies a row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row gets its own type equal to its position, so a recycled view always comes from
        // the same kind of row and the holder cast from its tag matches. The narration and colour
        // rows pick their layout only when they inflate, so in edit mode they move to two extra
        // types: narration becomes 12 and colour 13, which keeps a read-only view from being
        // recycled into edit mode.
        DreamDetailRow row = DreamDetailRow.values()[position];
        if (row == DreamDetailRow.DreamDetailRowNarration && this.mEdit) {
            position = DreamDetailRow.values().length; // view with editable fields
        }
        else if (row == DreamDetailRow.DreamDetailRowColor && this.mEdit) {
            position = DreamDetailRow.values().length + 1; // view with editable fields
        }
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Twelve per-row types plus the two edit-mode variants gives 14; the values 12 and 13
        // returned above must stay below this count.
        return DreamDetailRow.values().length + 2; // view with editable fields
    }

    /**
     * Dispatches on the row constant to one holder; each holder returns either the recycled
     * convertView or a freshly inflated view that carries its holder in the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // clear focus
        View focus = ((Activity)parent.getContext()).getCurrentFocus();
        // The cast requires the list's parent to have an Activity context. Clearing focus before
        // binding means no focused field, such as a narration edit text, stays focused while its
        // view is filled with new content.
        if (focus != null) {
            focus.clearFocus();
        }

        // The position is used directly as an enum index, so it must be below getCount; the
        // default branch is not reached with the current constants and would return convertView
        // unchanged.
        DreamDetailRow row = DreamDetailRow.values()[position];
        switch (row) {
            case DreamDetailRowActions: {
                // The actions holder is the only holder that receives the listener.
                convertView = ActionsViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mListener, this.mEdit);
                break;
            }
            case DreamDetailRowColor: {
                convertView = ColorsViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowDate: {
                convertView = DateViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowEmotion: {
                convertView = EmotionViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowMood: {
                convertView = MoodViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowNarration: {
                convertView = NarrationViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowPeople: {
                // The three word rows share one holder and layout; the WordsType argument picks
                // which of the dream's lists they show and edit.
                convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypePeople, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowPlaces: {
                convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypePlaces, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowThings: {
                convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypeThings, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowPrivate: {
                convertView = PrivacyViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowRole: {
                convertView = RoleViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            case DreamDetailRowType: {
                convertView = TypeViewHolder.createAndBindView(mContext, convertView, parent, mDream, this.mEdit);
                break;
            }
            default:
                break;
        }

        return convertView;
    }

    /*
     * DATE VIEW HOLDER {
     */
    private static class DateViewHolder {
        /**
         * Shown only in edit mode, where a tap opens the date picker and then the time picker.
         */
        @InjectView(R.id.dream_calendar_icon) View calendarIcon;
        @InjectView(R.id.dream_date_date) TextView dreamDate;
        @InjectView(R.id.dream_date_hour) TextView dreamHour;

        /**
         * Inflates row_dream_date once per view and keeps the injected holder in the tag; later
         * binds reuse that holder and only refresh the texts and the icon's visibility and
         * listener.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            DateViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_date, parent, false);
                holder = new DateViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (DateViewHolder) convertView.getTag();
            }

            // Set on every bind because a recycled view may come from a bind in the other mode.
            holder.calendarIcon.setVisibility(edit ? View.VISIBLE : View.GONE);

            if (dream != null) {
                holder.dreamDate.setText(DateUtils.day(dream.date_dream));
                holder.dreamHour.setText(DateUtils.hour(dream.date_dream));

                // Copied to a final local so the anonymous listener can reach the holder; the
                // listener also captures this bind's dream and is replaced on each edit-mode bind.
                final DateViewHolder dateHolder = holder;
                if (edit) {
                    holder.calendarIcon.setOnClickListener(null);
                    holder.calendarIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the tapped view's context for the dialog and passes this bind's
                            // holder and dream, so the pickers update both.
                            showDatePicker(v.getContext(), dateHolder, dream);
                        }
                    });
                }
            }

            return convertView;
        }

        /**
         * Starts from the dream's stored date. On confirmation it writes the new day into the
         * dream and goes straight on to the time picker, so a confirmed date change continues into
         * a time choice; the row's texts are refreshed only at the end of that second step.
         */
        private static void showDatePicker(Context context, final DateViewHolder holder, final IQIDream dream) {
            final Calendar c = Calendar.getInstance();
            c.setTime(dream.date_dream);
            DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    if (datePicker.isShown()) {
                        // c still holds the old hour and minute, so this set changes only the date
                        // part. For example, a dream at 07:15 moved to another day keeps 07:15
                        // until the time picker is answered. monthOfYear uses the same zero-based
                        // months as Calendar.
                        c.set(year, monthOfYear, dayOfMonth);
                        dream.date_dream = c.getTime();
                        showTimePicker(datePicker.getContext(), holder, dream);
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        }

        /**
         * Reads the dream again, so it sees the date just written by the date picker, and opens a
         * 24-hour picker (the final true argument) at the stored hour and minute.
         */
        private static void showTimePicker(Context context, final DateViewHolder holder, final IQIDream dream) {
            final Calendar c = Calendar.getInstance();
            c.setTime(dream.date_dream);
            TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    if (timePicker.isShown()) {
                        // Year, month and day are set from c itself, so only hour and minute
                        // change; seconds and milliseconds carried over from the stored date stay
                        // as they were. For example, choosing 22:40 turns 07:15 on the chosen day
                        // into 22:40 on that day.
                        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                        dream.date_dream = c.getTime();

                        // Writes to the holder captured when the picker opened, updating the row's
                        // texts without a rebind through the adapter.
                        holder.dreamDate.setText(DateUtils.day(dream.date_dream));
                        holder.dreamHour.setText(DateUtils.hour(dream.date_dream));
                    }
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            tpd.show();
        }
    };
    /*
     * }
     */

    /*
     * NARRATION VIEW HOLDER {
     */
    private static class NarrationViewHolder {
        @InjectView(R.id.dream_edit_narration) EditText dreamEditNarration;
        @InjectView(R.id.dream_edit_title) EditText dreamEditTitle;
        @InjectView(R.id.dream_narration) TextView dreamNarration;
        @InjectView(R.id.dream_title) TextView dreamTitle;
        @InjectView(R.id.row_header_title) TextView headerTitle;
        /**
         * Replaced on every bind before the edit texts are filled, so the watchers always see the
         * current row's dream.
         */
        IQIDream dream;

        /**
         * Uses two layouts: row_dream_narration_add with edit texts and row_dream_narration with
         * plain text views. The mode is fixed when the view is inflated, which is why
         * getItemViewType gives the edit variant its own type; in each mode only the fields of the
         * layout that was inflated are used.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            NarrationViewHolder holder;
            if (convertView == null) {
                // The layout choice stays with this view for its whole lifetime, whatever mode
                // later binds ask for.
                int layout = edit ? R.layout.row_dream_narration_add : R.layout.row_dream_narration;
                convertView = LayoutInflater.from(context).inflate(layout, parent, false);
                holder = new NarrationViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);

                if (edit) {
                    // The watchers are attached once per inflated view and write into the dream
                    // bound last to the holder. Rebinding sets that dream before setText, which
                    // fires them and writes the same text back into it.
                    final NarrationViewHolder boundHolder = holder;
                    holder.dreamEditTitle.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void afterTextChanged(Editable s) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boundHolder.dream.title = s.toString();
                        }
                    });
                    holder.dreamEditNarration.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void afterTextChanged(Editable s) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boundHolder.dream.narration = s.toString();
                        }
                    });
                }
            }
            else {
                holder = (NarrationViewHolder) convertView.getTag();
            }

            // The header is set on every bind; the title and narration follow only when a dream is
            // given.
            holder.headerTitle.setText(context.getString(R.string.narration));
            holder.dream = dream;

            if (dream != null) {
                if (edit) {
                    holder.dreamEditTitle.setText(dream.title);
                    holder.dreamEditNarration.setText(dream.narration);
                }
                else {
                    holder.dreamTitle.setText(dream.title);
                    holder.dreamNarration.setText(dream.narration);
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * MOOD VIEW HOLDER {
     */
    private static class MoodViewHolder {
        @InjectView(R.id.neutral) CircleTextView neutral;
        @InjectView(R.id.pleasant) CircleTextView pleasant;
        @InjectView(R.id.unpleasant) CircleTextView unpleasant;
        @InjectView(R.id.row_header_title) TextView headerTitle;

        /**
         * Shows the three moods as circles; only one can be selected, matching the single mood
         * value the dream holds.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            MoodViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_mood, parent, false);
                holder = new MoodViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (MoodViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.mood));

            // de-select all mood options
            holder.pleasant.setSelected(false);
            // Every bind first clears selection and sets the enabled state, so a view recycled
            // from another dream or mode starts clean.
            holder.pleasant.setEnabled(edit);
            holder.neutral.setSelected(false);
            holder.neutral.setEnabled(edit);
            holder.unpleasant.setSelected(false);
            holder.unpleasant.setEnabled(edit);

            // Read-only mode dims all three circles to 0.3 and brightens only the stored mood
            // below, while edit mode keeps all three at full opacity and shows the choice through
            // selection alone. For example, a pleasant dream shown read-only has pleasant at 1 and
            // neutral and unpleasant at 0.3.
            holder.pleasant.setAlpha(edit ? 1 : 0.3f);
            holder.neutral.setAlpha(edit ? 1 : 0.3f);
            holder.unpleasant.setAlpha(edit ? 1 : 0.3f);

            if (edit) {
                final MoodViewHolder moodHolder = holder;
                // Each handler clears all three circles and then toggles the tapped one, which was
                // just cleared, so it always ends up selected. Tapping the current choice keeps it
                // instead of unselecting it, and the dream's mood is always set to the tapped
                // value.
                holder.pleasant.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moodHolder.pleasant.setSelected(false);
                        moodHolder.neutral.setSelected(false);
                        moodHolder.unpleasant.setSelected(false);

                        v.setSelected(!v.isSelected());

                        dream.mood = IQIMood.pleasant;
                    }
                });
                holder.neutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moodHolder.pleasant.setSelected(false);
                        moodHolder.neutral.setSelected(false);
                        moodHolder.unpleasant.setSelected(false);

                        v.setSelected(!v.isSelected());

                        dream.mood = IQIMood.neutral;
                    }
                });
                holder.unpleasant.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moodHolder.pleasant.setSelected(false);
                        moodHolder.neutral.setSelected(false);
                        moodHolder.unpleasant.setSelected(false);

                        v.setSelected(!v.isSelected());

                        dream.mood = IQIMood.unpleasant;
                    }
                });
            }
            else {
                // Read-only binds remove handlers that a recycled edit-mode view may still hold,
                // so taps cannot change the mood.
                holder.pleasant.setOnClickListener(null);
                holder.neutral.setOnClickListener(null);
                holder.unpleasant.setOnClickListener(null);
            }

            // At most one branch matches; a mood that equals none of the three leaves every circle
            // unselected.
            if (dream != null) {
                if (IQIMood.pleasant.equals(dream.mood)) {
                    holder.pleasant.setSelected(true);
                    holder.pleasant.setAlpha(1f);
                }
                else if (IQIMood.neutral.equals(dream.mood)) {
                    holder.neutral.setSelected(true);
                    holder.neutral.setAlpha(1f);
                }
                else if (IQIMood.unpleasant.equals(dream.mood)) {
                    holder.unpleasant.setSelected(true);
                    holder.unpleasant.setAlpha(1f);
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * TYPE VIEW HOLDER {
     */
    private static class TypeViewHolder {
        @InjectView(R.id.lucid_dream) CircleTextView lucid_dream;
        @InjectView(R.id.nightmare) CircleTextView nightmare;
        @InjectView(R.id.recurrent) CircleTextView recurrent;
        @InjectView(R.id.row_header_title) TextView headerTitle;

        /**
         * Unlike the mood row, the three types toggle independently, and each tap adds one
         * constant to dream.types or removes it.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            TypeViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_type, parent, false);
                holder = new TypeViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (TypeViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.type));

            // de-select all type options
            holder.recurrent.setSelected(false);
            // Cleared and enabled per bind as in the mood row, then selected again from
            // dream.types below.
            holder.recurrent.setEnabled(edit);
            holder.nightmare.setSelected(false);
            holder.nightmare.setEnabled(edit);
            holder.lucid_dream.setSelected(false);
            holder.lucid_dream.setEnabled(edit);

            holder.recurrent.setAlpha(edit ? 1 : 0.3f);
            holder.nightmare.setAlpha(edit ? 1 : 0.3f);
            holder.lucid_dream.setAlpha(edit ? 1 : 0.3f);

            if (edit) {
                // The view's new selection state decides the list change: the view is toggled
                // first, then checked. For example, tapping an unselected nightmare circle adds
                // nightmare, and tapping it again removes it.
                holder.recurrent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());

                        if (v.isSelected()) {
                            dream.types.add(IQIDreamType.recurrent);
                        }
                        else {
                            dream.types.remove(IQIDreamType.recurrent);
                        }
                    }
                });
                holder.nightmare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());

                        if (v.isSelected()) {
                            dream.types.add(IQIDreamType.nightmare);
                        }
                        else {
                            dream.types.remove(IQIDreamType.nightmare);
                        }
                    }
                });
                holder.lucid_dream.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());

                        if (v.isSelected()) {
                            dream.types.add(IQIDreamType.lucidDream);
                        }
                        else {
                            dream.types.remove(IQIDreamType.lucidDream);
                        }
                    }
                });
            }
            else {
                // Removes handlers left on a recycled view by an edit-mode bind, so read-only taps
                // change nothing.
                holder.recurrent.setOnClickListener(null);
                holder.nightmare.setOnClickListener(null);
                holder.lucid_dream.setOnClickListener(null);
            }

            if (dream != null) {
                // Every type the dream holds is shown selected, as the click handlers allow any
                // combination.
                if (dream.types.contains(IQIDreamType.recurrent)) {
                    holder.recurrent.setSelected(true);
                    holder.recurrent.setAlpha(1f);
                }
                if (dream.types.contains(IQIDreamType.nightmare)) {
                    holder.nightmare.setSelected(true);
                    holder.nightmare.setAlpha(1f);
                }
                if (dream.types.contains(IQIDreamType.lucidDream)) {
                    holder.lucid_dream.setSelected(true);
                    holder.lucid_dream.setAlpha(1f);
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * EMOTION VIEW HOLDER {
     */
    private static class EmotionViewHolder {
        @InjectView(R.id.emotions_grid) FixedFlowLayout fixedFlowLayout;
        @InjectView(R.id.row_header_title) TextView headerTitle;
        @InjectView(R.id.lucid_dream) CircleTextView lucid_dream;
        @InjectView(R.id.nightmare) CircleTextView nightmare;

        /**
         * Rebuilds the whole emotion grid on each bind: all children are removed and then created
         * in code, so nothing from a recycled view survives.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            EmotionViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_emotions, parent, false);

                holder = new EmotionViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (EmotionViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.emotions));
            // Without this, every rebind would append another full set of emotion views to a
            // recycled grid.
            holder.fixedFlowLayout.removeAllViews();

            if (dream != null) {
                if (edit) {
                    // Edit mode lists every predefined emotion and marks it selected when the
                    // dream already holds it; each view's tag is its emotion, so the shared click
                    // logic knows what to add or remove.
                    for (IQIEmotion emotion: IQIEmotion.allEmotions) {
                        EmotionView emotionView = new EmotionView(holder.fixedFlowLayout.getContext());
                        emotionView.setEmotion(emotion);
                        emotionView.setTag(emotion);
                        emotionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles first, then brings dream.emotions in line with the new
                                // state; removal looks up the tag object in the list.
                                v.setSelected(!v.isSelected());
                                if (v.isSelected()) {
                                    dream.emotions.add((IQIEmotion)v.getTag());
                                }
                                else {
                                    dream.emotions.remove(v.getTag());
                                }
                            }
                        });

                        if (dream.emotions != null && dream.emotions.contains(emotion)) {
                            emotionView.setSelected(true);
                        }

                        holder.fixedFlowLayout.addView(emotionView);
                    }

                    // add custom emotions
                    for (IQIEmotion emotion: dream.emotions) {
                        if (emotion.isCustom) {
                            EmotionView emotionView = new EmotionView(holder.fixedFlowLayout.getContext());
                            emotionView.setEmotion(emotion);
                            emotionView.setTag(emotion);
                            emotionView.setSelected(true);
                            emotionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setSelected(!v.isSelected());
                                    if (v.isSelected()) {
                                        dream.emotions.add((IQIEmotion)v.getTag());
                                    }
                                    else {
                                        dream.emotions.remove(v.getTag());
                                    }
                                }
                            });

                            holder.fixedFlowLayout.addView(emotionView);
                        }
                    }
                }
                else {
                    // Read-only mode shows only the dream's own emotions, with no tags or click
                    // handlers.
                    for (IQIEmotion emotion: dream.emotions) {
                        EmotionView emotionView = new EmotionView(holder.fixedFlowLayout.getContext());
                        emotionView.setEmotion(emotion);
                        holder.fixedFlowLayout.addView(emotionView);
                    }
                }
            }

            // In edit mode the add-new entry is the grid's last child, and the dialog below relies
            // on that to insert new emotions just before it.
            if (edit) {
                final EmotionViewHolder emotionHolder = holder;
                EmotionView emotionView = new EmotionView(holder.fixedFlowLayout.getContext());
                emotionView.setEmotion(emotionView.getContext().getString(R.string.add_new));
                emotionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap builds a fresh single-line input and a dialog with no title or
                        // message, only the input.
                        final EditText input = new EditText(v.getContext());
                        input.setHint(R.string.type_here);
                        input.setSingleLine();

                        new AlertDialog.Builder(v.getContext())
                                .setTitle(null)
                                .setMessage(null)
                                .setView(input)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // hide keyboard
                                        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The keyboard is hidden in both button handlers because
                                        // it is opened explicitly below when the dialog appears.
                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                        String value = input.getText().toString();
                                        // The typed text is upper-cased and wrapped as a new
                                        // emotion, which is then shown selected and added to the
                                        // dream.
                                        IQIEmotion emotion = new IQIEmotion(value.toUpperCase());

                                        EmotionView emotionView = new EmotionView(emotionHolder.fixedFlowLayout.getContext());
                                        emotionView.setEmotion(emotion);
                                        emotionView.setTag(emotion);
                                        emotionView.setSelected(true);
                                        // Gets the same toggle handler as the other emotion views,
                                        // so the new emotion can be unselected again.
                                        emotionView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                v.setSelected(!v.isSelected());
                                                if (v.isSelected()) {
                                                    dream.emotions.add((IQIEmotion)v.getTag());
                                                }
                                                else {
                                                    dream.emotions.remove(v.getTag());
                                                }
                                            }
                                        });

                                        // childCount - 1 is the index of the add-new entry, so
                                        // inserting there puts the new emotion just before it. For
                                        // example, with nine emotion views and the add entry (10
                                        // children) the new view goes to index 9 and the add entry
                                        // moves to 10. The emotion is then added to the dream, so
                                        // view and list agree.
                                        int position = emotionHolder.fixedFlowLayout.getChildCount() - 1;
                                        emotionHolder.fixedFlowLayout.addView(emotionView, position);

                                        // add the emotion to the dream
                                        dream.emotions.add(emotion);

                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // hide keyboard
                                        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    }
                                }).show();

                        // show keyboard
                        input.requestFocus();
                        // Focuses the input, then calls showSoftInput 200 ms later from the
                        // input's message queue, after show() has returned and the dialog's window
                        // exists.
                        input.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    }
                });

                // Added after all emotion views, which makes it the last child.
                holder.fixedFlowLayout.addView(emotionView);
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * COLORS VIEW HOLDER {
     */
    private static class ColorsViewHolder {
        @InjectView(R.id.row_colors_container) FlowLayout flowLayout;
        @InjectView(R.id.row_header_title) TextView headerTitle;

        /**
         * Picks one of two layouts when inflating, like the narration row, hence the extra edit
         * view type; the container is cleared and refilled on every bind.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            ColorsViewHolder holder;
            if (convertView == null) {
                int layout = edit ? R.layout.row_dream_colors_add : R.layout.row_dream_colors;
                convertView = LayoutInflater.from(context).inflate(layout, parent, false);
                holder = new ColorsViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ColorsViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.colors));

            holder.flowLayout.removeAllViews();

            if (dream != null) {
                if (edit) {
                    // Edit mode shows a swatch for every colour, selected when dream.colours
                    // contains it; the tag carries the colour for the click handler.
                    for (IQIColor color: IQIColor.allColors) {
                        ColorView view = new ColorView(parent.getContext());
                        view.setTag(color);
                        view.setBackgroundColor(color.getColor());
                        view.setSelected(dream.colours.contains(color));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles the swatch, then adds its colour to the dream or removes
                                // it according to the new state.
                                v.setSelected(!v.isSelected());
                                IQIColor color = (IQIColor)v.getTag();
                                if (v.isSelected()) {
                                    dream.colours.add(color);
                                }
                                else {
                                    dream.colours.remove(color);
                                }
                            }
                        });

                        // Each swatch is a 55 dp square, converted to pixels and truncated to an
                        // int.
                        int width = (int)DisplayUnitsConverter.dpToPx(context, 55);
                        holder.flowLayout.addView(view, new ViewGroup.LayoutParams(width, width));
                    }
                }
                else {
                    // Read-only mode shows only the dream's colours, as small circles inflated
                    // from view_circle_color.
                    for (IQIColor color: dream.colours) {
                        @SuppressWarnings("ConstantConditions")
                        View view = LayoutInflater.from(context).inflate(R.layout.view_circle_color, holder.flowLayout, false);

                        // The circle's background must be a LayerDrawable. Its first layer is
                        // tinted with SRC_IN, which keeps that layer's shape and replaces its
                        // colour, and any other layers are left untouched.
                        LayerDrawable ld = (LayerDrawable)view.getBackground();
                        ld.getDrawable(0).setColorFilter(color.getColor(), PorterDuff.Mode.SRC_IN);

                        // A 24 dp square per circle, converted the same way as the edit swatches.
                        int width = (int)DisplayUnitsConverter.dpToPx(context, 24);
                        holder.flowLayout.addView(view, new ViewGroup.LayoutParams(width, width));
                    }
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * ROLE VIEW HOLDER {
     */
    private static class RoleViewHolder {
        @InjectView(R.id.role_main_character) Switch roleMain;
        @InjectView(R.id.role_text) TextView roleText;
        @InjectView(R.id.row_header_title) TextView headerTitle;

        /**
         * The label shows in both modes, but the switch shows only in edit mode, where the label
         * is fixed to the main-character text; read-only mode picks one of two labels from
         * is_main_character.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            RoleViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_role, parent, false);
                holder = new RoleViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (RoleViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.role));

            // the switch is only shown in edit mode
            holder.roleMain.setVisibility(edit ? View.VISIBLE : View.GONE);

            if (dream != null) {
                if (edit) {
                    holder.roleText.setText(context.getString(R.string.role_main_character));
                    // On a recycled view the listener from the previous bind, which holds the
                    // dream bound then, is removed before setChecked. The new listener is
                    // attached only after the state is set.
                    holder.roleMain.setOnCheckedChangeListener(null);
                    holder.roleMain.setChecked(dream.is_main_character);
                    holder.roleMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes straight into the dream bound by this call, so the value is
                            // kept in the model without a save step in the adapter.
                            dream.is_main_character = isChecked;
                        }
                    });
                }
                else {
                    if (dream.is_main_character) {
                        holder.roleText.setText(context.getString(R.string.role_main_character));
                    }
                    else {
                        holder.roleText.setText(context.getString(R.string.role_not_main_character));
                    }
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * PRIVACY VIEW HOLDER {
     */
    private static class PrivacyViewHolder {
        @InjectView(R.id.privacy) Switch privacy;
        @InjectView(R.id.privacy_text) TextView privacyText;
        @InjectView(R.id.row_header_title) TextView headerTitle;

        /**
         * Mirrors the role row for is_private: a switch with a fixed edit label in edit mode, and
         * a private or public label otherwise.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, boolean edit) {
            PrivacyViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_privacy, parent, false);
                holder = new PrivacyViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (PrivacyViewHolder) convertView.getTag();
            }

            holder.headerTitle.setText(context.getString(R.string.privacy));

            // the switch is only shown in edit mode
            holder.privacy.setVisibility(edit ? View.VISIBLE : View.GONE);

            if (dream != null) {
                if (edit) {
                    holder.privacyText.setText(context.getString(R.string.privacy_edit));
                    // Same order as in the role row: the previous listener is removed before the
                    // stored value is restored.
                    holder.privacy.setOnCheckedChangeListener(null);
                    holder.privacy.setChecked(dream.is_private);
                    holder.privacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Like the role switch, writes straight into this bind's dream.
                            dream.is_private = isChecked;
                        }
                    });
                }
                else {
                    if (dream.is_private) {
                        holder.privacyText.setText(context.getString(R.string.privacy_private));
                    }
                    else {
                        holder.privacyText.setText(context.getString(R.string.privacy_public));
                    }
                }
            }

            return convertView;
        }
    };
    /*
     * }
     */

    /*
     * WORDS VIEW HOLDER {
     */
    private static class WordsViewHolder {
        @InjectView(R.id.row_words_container) FlowLayout flowLayout;
        @InjectView(R.id.row_header_title) TextView headerText;

        public enum WordsType {
            WordsTypeThings,
            WordsTypePlaces,
            WordsTypePeople;
        }

        /**
         * One layout serves things, places and people. type selects the header, the list and the
         * add label, and each click handler switches on type again to reach the same list.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final WordsType type, final IQIDream dream, boolean edit) {
            WordsViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_words, parent, false);
                holder = new WordsViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (WordsViewHolder) convertView.getTag();
            }

            final WordsViewHolder wordsHolder = holder;

            // Both are set by the switch below, which covers all three WordsType values.
            List<IQIWord> words = null;
            int addStringId = 0;
            // dream is read here without a null check, so this holder needs a bound dream; getView
            // only runs when one is set, because getCount is zero otherwise.
            switch (type) {
                case WordsTypeThings: {
                    holder.headerText.setText(R.string.row_things);
                    words = dream.things;
                    addStringId = R.string.add_thing;
                    break;
                }
                case WordsTypePlaces: {
                    holder.headerText.setText(R.string.row_places);
                    words = dream.places;
                    addStringId = R.string.add_place;
                    break;
                }
                case WordsTypePeople: {
                    holder.headerText.setText(R.string.row_people);
                    words = dream.people;
                    addStringId = R.string.add_people;
                    break;
                }
            }

            // Cleared and refilled on every bind, as in the emotion and colour rows.
            holder.flowLayout.removeAllViews();
            if (words != null && words.size() > 0) {
                for (IQIWord word: words) {
                    TextView textView;
                    if (edit) {
                        // In edit mode each word is a removable chip tagged with its IQIWord; a
                        // tap removes that object from the matching list and removes the chip from
                        // its parent directly, without a rebind.
                        textView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_word_remove, wordsHolder.flowLayout, false);
                        textView.setTag(word);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (type) {
                                    case WordsTypeThings: {
                                        dream.things.remove(v.getTag());
                                        break;
                                    }
                                    case WordsTypePlaces: {
                                        dream.places.remove(v.getTag());
                                        break;
                                    }
                                    case WordsTypePeople: {
                                        dream.people.remove(v.getTag());
                                        break;
                                    }
                                }
                                ((ViewGroup)v.getParent()).removeView(v);
                            }
                        });
                    }
                    else {
                        textView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_word, wordsHolder.flowLayout, false);
                    }
                    // Only the displayed text is upper-cased; the stored name stays as it is.
                    textView.setText(word.name.toUpperCase());
                    wordsHolder.flowLayout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // remove the drawables from the last word when not in edit mode
                    if (!edit && words.indexOf(word) == words.size() - 1) {
                        // For three words only the chip for index 2 satisfies indexOf == size - 1,
                        // so only that chip has its compound drawables cleared.
                        textView.setCompoundDrawables(null, null, null, null);
                    }
                }
            }

            if (edit) {
                // The add entry is inflated last and appended after all chips; its label is the
                // addStringId chosen above.
                View addWord = LayoutInflater.from(context).inflate(R.layout.view_word_add, wordsHolder.flowLayout, false);
                ((TextView)addWord.findViewById(R.id.word_add_text)).setText(addStringId);

                addWord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap builds a fresh input and dialog; nothing is reused between
                        // taps.
                        final EditText input = new EditText(v.getContext());
                        input.setHint(R.string.type_here);
                        input.setSingleLine();

                        new AlertDialog.Builder(v.getContext())
                                .setTitle(null)
                                .setMessage(null)
                                .setView(input)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // hide keyboard
                                        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                        // The typed text is upper-cased both for the new chip and
                                        // for the new IQIWord, so names added here are stored
                                        // upper-case.
                                        String value = input.getText().toString();

                                        TextView textView = (TextView) LayoutInflater.from(input.getContext()).inflate(R.layout.view_word_remove, wordsHolder.flowLayout, false);
                                        textView.setText(value.toUpperCase());
                                        // childCount - 1 is the add entry's index, so the new chip
                                        // lands just before it; for example, two chips plus the
                                        // add entry give index 2.
                                        wordsHolder.flowLayout.addView(textView, wordsHolder.flowLayout.getChildCount() - 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                        // Adds a new IQIWord to the list chosen by type; the list
                                        // and the chip are updated separately, without a rebind.
                                        switch (type) {
                                            case WordsTypeThings: {
                                                dream.things.add(new IQIWord(value.toUpperCase()));
                                                break;
                                            }
                                            case WordsTypePlaces: {
                                                dream.places.add(new IQIWord(value.toUpperCase()));
                                                break;
                                            }
                                            case WordsTypePeople: {
                                                dream.people.add(new IQIWord(value.toUpperCase()));
                                                break;
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // hide keyboard
                                        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    }
                                }).show();

                        // show keyboard
                        input.requestFocus();
                        // Opens the keyboard 200 ms after the dialog is shown, the same way as in
                        // the emotion row.
                        input.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);

                    }
                });

                // Added after the chips with wrap-content size, which makes it the last child that
                // the dialog's insert index depends on.
                wordsHolder.flowLayout.addView(addWord, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            return convertView;
        }
    }
    /*
     * }
     */

    /*
     * ACTIONS VIEW HOLDER {
     */
    private static class ActionsViewHolder {
        @InjectView(R.id.similar_dreams_button) View similarButton;
        @InjectView(R.id.edit_dream_button) View editButton;
        @InjectView(R.id.share_dream_button) View shareButton;
        @InjectView(R.id.save_dream_button) View saveButton;
        @InjectView(R.id.delete_dream_button) View deleteButton;

        /**
         * Switches the visible buttons by mode and wires each one to the matching listener method.
         */
        public static View createAndBindView(Context context, View convertView, ViewGroup parent, final IQIDream dream, final OnActionsListener listener, boolean edit) {
            ActionsViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_dream_actions, parent, false);
                holder = new ActionsViewHolder();
                Injector.inject(holder, convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ActionsViewHolder) convertView.getTag();
            }

            // Edit mode shows save, and shows delete only when the dream's id is non-zero; with id
            // 0 only save is visible. Read-only mode shows similar, edit and share.
            if (edit) {
                holder.similarButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
                holder.saveButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(dream.id != 0 ? View.VISIBLE : View.GONE);
            }
            else {
                holder.similarButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.saveButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }

            if (dream != null) {

                // The listener passed in at bind time is captured, so later setListener calls are
                // seen only after this row is bound again. Each handler checks it for null at tap
                // time, so without a listener the taps do nothing.
                final OnActionsListener actionListener = listener;

                // Handlers are set on all five buttons in both modes; hidden buttons cannot be
                // tapped, so the mode alone decides which callbacks can be reached.
                holder.similarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onSimilarDreams(dream);
                        }
                    }
                });
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onEditDream(dream);
                        }
                    }
                });
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onShareDream(dream);
                        }
                    }
                });
                holder.saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onSaveDream(dream);
                        }
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onDeleteDream(dream);
                        }
                    }
                });
            }

            return convertView;
        }
    };
    /*
     * }
     */

}
