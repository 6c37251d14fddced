/*
 * Shows a pager of month grids from January 1970 to December 2070 and, for the selected day, a
 * pull-to-refresh list of that day's dreams with a footer that opens AddDreamActivity for that
 * day. Dreams come from a DreamService that is both started and bound. On connection, and on each
 * broadcast carrying an all-data or deletion extra, the whole list is regrouped into a map from
 * Day to dreams and handed to MonthPagerAdapter. The adapter passes the map to every live
 * MonthPage and refreshes the list for the selected day. Day and Month are value keys whose
 * equality rests on a precomputed number: a day count for Day and the pager index for Month.
 * MonthPage draws and hit-tests a 7 by 6 grid and reports selections to the adapter, which also
 * keeps the pager's height and title in step with the current page.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilia.design.TypeFaceProvider;
import com.lanvilia.gson.Dreams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public final class CalendarActivity extends GeneralActivity {
    /**
     * Static, so every instance and the adapter's refresh listener share one reference. It stays
     * null until the first connection, and updateDreams does nothing while it is null.
     */
    static DreamService dreamService;

    /**
     * These bound the pager to January of FIRST_YEAR through December of LAST_YEAR, which is 1212
     * pages.
     */
    private static final int FIRST_YEAR = 1970;
    private static final int LAST_YEAR = 2070;

    private MonthPagerAdapter monthPagerAdapter;
    /**
     * Latest grouping of the service's dreams by day. Each update replaces the whole map rather
     * than editing it, and lookups rely on Day equality.
     */
    private HashMap<Day, ArrayList<Dreams>> dreamsList;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcasts on the "LanviLia" action are ignored; only a full data update or a
            // delete triggers a reload.
            if (intent.hasExtra("all_data_updated") || intent.hasExtra("dream_deleted")) {
                updateDreams();
            }
        }
    };
    private final ServiceConnection dreamServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            dreamService = ((DreamService.DreamServiceBinder) service).getService();
            updateDreams();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {}
    };

    /**
     * Called on connection and on matching broadcasts, and regroups the full dream list each time.
     * The refresh indicator is stopped whether or not the adapter finds the new map different from
     * the old one.
     */
    private void updateDreams() {
        if (dreamService != null) {
            dreamsList = groupByDay(dreamService.getDreamlist());
            if (monthPagerAdapter != null) {
                monthPagerAdapter.onRefreshComplete();
                monthPagerAdapter.setDreams(dreamsList);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Starting the service as well as binding keeps it running on its own, so the
        // unbindService in onDestroy does not by itself end it.
        Intent intent = new Intent(this, DreamService.class);
        startService(intent);
        bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);

        // Only broadcasts with the "LanviLia" action from senders holding the SERVICE_BROADCAST
        // permission reach the receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

        View btn_previous = findViewById(R.id.btn_previous);
        View btn_next = findViewById(R.id.btn_next);
        TextView month = (TextView) findViewById(R.id.month);
        ViewPager calendar = (ViewPager) findViewById(R.id.calendar);
        PullToRefreshListView journal_list = (PullToRefreshListView) findViewById(R.id.journal_list);
        // The pager opens on the current month. bind also wires the arrow buttons, the page
        // listener, and the list's refresh listener and footer.
        monthPagerAdapter = MonthPagerAdapter.bind(new Month(), this, calendar, month, btn_previous, btn_next, journal_list);

        // Applies a grouping that already exists. Otherwise the first data arrives through the
        // service connection.
        if (dreamsList != null) {
            monthPagerAdapter.setDreams(dreamsList);
        }
        // Posted so it runs after the pager has laid out and instantiated the current page.
        // selectDay looks only among instantiated pages and does nothing if the current month's
        // page is missing. Selecting today fills the list through onDaySelected.
        calendar.post(new Runnable() {
            @Override
            public void run() {
                monthPagerAdapter.selectDay(new Day());
            }
        });
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.actionbar_calendar;
    }

    /**
     * Returns null when the dream date cannot be parsed, so the caller drops that dream instead of
     * failing.
     */
    private static Calendar getDreamCalendar(Dreams dream) {
        Calendar calendar = null;
        Date date = Day.parseIsoTime(dream.getDreamDate());
        if (date != null) {
            calendar = Day.dateToCalendar(date);
        }
        return calendar;
    }

    /**
     * Maps each day to its dreams in input order, and leaves out dreams without a readable date.
     * Two dreams at different hours of one day share a key, because Day keeps only year, month and
     * day. An empty input gives an empty map.
     */
    private static HashMap<Day, ArrayList<Dreams>> groupByDay(Dreams... dreams) {
        HashMap<Day, ArrayList<Dreams>> filtered = new HashMap<Day, ArrayList<Dreams>>();
        for (Dreams dream: dreams) {
            Calendar calendar = getDreamCalendar(dream);
            if (calendar != null) {
                Day day = new Day(calendar);
                ArrayList<Dreams> dayDreams = filtered.get(day);
                if (dayDreams == null) {
                    dayDreams = new ArrayList<Dreams>();
                }
                dayDreams.add(dream);
                // The put is repeated for lists already in the map; it only has an effect for a
                // newly created list.
                filtered.put(day, dayDreams);
            }
        }
        return filtered;
    }

    @Override
    protected void onDestroy() {
        // Any failure, such as a receiver that is not registered, is swallowed so destruction
        // always reaches super.onDestroy.
        try {
            unregisterReceiver(broadcastReceiver);
            unbindService(dreamServiceConnection);
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * An immutable year, month and day triple with a 1-based month, used as a hash key for dreams.
     * Equality is decided by a hash code that the constructor computes once from the fields.
     */
    public static class Day {
        private static final String DREAM_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        private static final DateFormat DREAM_DATE_FORMAT = new SimpleDateFormat(DREAM_DATE_FORMAT_STRING);
        private static final DateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("MMMM yyyy");
        private static final int MILLIS_IN_DAY = 86400000;

        /**
         * Built lazily from the fields and cached. toCalendar hands out this same instance, so a
         * caller that moves it changes what later toDate and format calls see, though not the hash
         * code.
         */
        protected Calendar calendar = null;

        public final int day;
        public final int month;
        public final int year;
        private final int hash_code;

        /**
         * Values are stored as given, with no range checks. The hash code is computed last, after
         * the fields it reads are set, through the overridable calcHashCode that Month replaces.
         */
        public Day(int year, int month, int day) {
            this.day = day;
            this.month = month;
            this.year = year;
            hash_code = calcHashCode();
        }

        public Day() {
            this(new GregorianCalendar());
        }

        /**
         * Copies only the three date fields; the calendar's time of day and the instance itself
         * are not kept.
         */
        public Day(Calendar calendar) {
            this(getYear(calendar), getMonth(calendar), getDay(calendar));
        }

        public Calendar toCalendar() {
            if (calendar == null) {
                // GregorianCalendar months are 0-based, so month 1 becomes 0. The result is at
                // local midnight in the default zone.
                calendar = new GregorianCalendar(year, month - 1, day);
            }
            return calendar;
        }

        public Date toDate() {
            return toCalendar().getTime();
        }

        public String toString() {
            return String.format("%02d/%02d/%d", day, month, year);
        }

        /**
         * Counts whole days since the epoch by integer division of local midnight. For example, in
         * a UTC zone year 1970, month 1, day 2 is 86400000 ms, giving 1.
         */
        protected int calcHashCode() {
            return (int) (toCalendar().getTimeInMillis() / MILLIS_IN_DAY);
        }

        public int hashCode() {
            return hash_code;
        }

        /**
         * Equality uses hashCode alone, so two Day objects are equal whenever their day numbers
         * match.
         */
        public boolean equals(Object other) {
            return (other instanceof Day) && equals((Day) other);
        }

        public boolean equals(Day other) {
            return hashCode() == other.hashCode();
        }

        public String toIsoTime() {
            // Uses the shared pattern, so the result is midnight followed by a literal Z. It
            // travels to AddDreamActivity as the dreamTime extra.
            return format(this, DREAM_DATE_FORMAT);
        }

        /**
         * Gives the full month name and year in the default locale, upper-cased; it is used as the
         * pager title.
         */
        public String toMonthYear() {
            return format(this, MONTH_DATE_FORMAT).toUpperCase();
        }

        protected static int getDay(Calendar calendar) {
            return calendar.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Converts Calendar's 0-based month to the 1-based value that Day stores.
         */
        protected static int getMonth(Calendar calendar) {
            return calendar.get(Calendar.MONTH) + 1;
        }

        protected static int getYear(Calendar calendar) {
            return calendar.get(Calendar.YEAR);
        }

        public static Calendar dateToCalendar(Date date) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            return calendar;
        }

        /**
         * The shared formatters are reconfigured on each call: the Day's own cached calendar is
         * set before formatting and cleared afterwards.
         */
        private static String format(Day input, DateFormat formatter) {
            formatter.setCalendar(input.toCalendar());
            String output = formatter.format(input.toDate());
            formatter.setCalendar(null);
            return output;
        }

        /**
         * Tries the shared formatter first, then a fresh one with the same pattern. It returns
         * null for null, malformed or failing input instead of throwing. Because the Z is quoted,
         * it is matched as a plain letter and the time is read in the default zone.
         */
        public static Date parseIsoTime(String time) {
            Date _date = null;
            try {
                _date = DREAM_DATE_FORMAT.parse(time);
            } catch (Exception e) {
                try {
                    _date = new SimpleDateFormat(DREAM_DATE_FORMAT_STRING).parse(time);
                } catch (Exception _e) {}
            }
            return _date;
        }
    }

    /**
     * A Day fixed to the 1st whose hash code is its page index, that is, the number of months
     * since January of FIRST_YEAR.
     */
    static final class Month extends Day {
        /**
         * Declared before FIRST_DATE and LAST_DATE, so it already holds its value when their
         * constructors compute indexes. If it were placed after them it would still be 0 at that
         * point and shift every index.
         */
        private static final int MONTHS_FIRST_DATE = getTotalMonths(FIRST_YEAR, 1);

        /**
         * FIRST_DATE has index 0. LAST_DATE has 2070*12+12 - (1970*12+1) = 24852 - 23641 = 1211,
         * so MONTHS_COUNT is 1212.
         */
        public static final Month FIRST_DATE = new Month(FIRST_YEAR, 1);
        public static final Month LAST_DATE = new Month(LAST_YEAR, 12);
        public static final int MONTHS_COUNT = LAST_DATE.getIndex() + 1;

        public Month() {
            this(new GregorianCalendar());
        }

        public Month(Calendar calendar) {
            this(getYear(calendar), getMonth(calendar));
        }

        public Month(int year, int month) {
            super(year, month, 1);
        }

        /**
         * Inverse of getIndex. Index 13 gives year 13/12 + 1970 = 1971 and month 13%12 + 1 = 2,
         * and that month's index is 1971*12+2 - 23641 = 13.
         */
        public static Month fromIndex(int index) {
            return new Month(index / 12 + FIRST_DATE.year, index % 12 + FIRST_DATE.month);
        }

        private static int getTotalMonths(int year, int month) {
            return year * 12 + month;
        }

        /**
         * The index doubles as the hash code, so Month keys in the adapter's map correspond
         * one-to-one with pager positions.
         */
        public int getIndex() {
            return hashCode();
        }

        public String toString() {
            return String.format("%02d/%d", month, year);
        }

        /**
         * Unlike Day's version, this reads no calendar, so a Month builds its calendar only when
         * toCalendar is first called.
         */
        protected int calcHashCode() {
            return getTotalMonths(year, month) - MONTHS_FIRST_DATE;
        }

        public boolean equals(Object other) {
            return (other instanceof Month) && equals((Month) other);
        }

        /**
         * Unlike the Day overload, this one accepts null and returns false for it.
         */
        public boolean equals(Month other) {
            return (other != null) && hashCode() == other.hashCode();
        }
    }

    /**
     * Draws one month as a 7 x 6 grid of 42 consecutive days under a row of weekday names. It
     * handles taps and reports selection to a listener.
     */
    private static final class MonthPage extends View {
        private static final int COLUMNS = 7;
        private static final int ROWS = 6;
        /**
         * Measured in dp and converted to pixels once per page.
         */
        private static final int TAP_THRESHOLD = 8;
        /**
         * Short weekday names in the default locale, where index 0 is the locale's first weekday.
         * The static block fills them once.
         */
        private static final String[] WEEK_DAYS = new String[COLUMNS];

        private static final int STATE_SELECTED = android.R.attr.state_selected;
        private static final int STATE_TODAY = R.attr.state_today;

        static {
            // Moves today to the first day of its week and formats seven consecutive days. With
            // Sunday first (1) and today a Thursday (5), the shift is -4; with Monday first (2)
            // and today a Sunday (1), the shift is +1, which still lands on a Monday.
            DateFormat formatter = new SimpleDateFormat("EEE");
            Calendar calendar = new GregorianCalendar();
            formatter.setCalendar(calendar);
            calendar.add(Calendar.DAY_OF_MONTH, calendar.getFirstDayOfWeek() - calendar.get(Calendar.DAY_OF_WEEK));
            for (int i = 0; i < WEEK_DAYS.length; i++) {
                WEEK_DAYS[i] = formatter.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        /**
         * The shown month. It is null only between clean and the next setMonth.
         */
        private Month month = null;
        /**
         * Lazily built 42-day grid for month, indexed [column][row]. It is set to null when the
         * month changes.
         */
        private Day[][] days = null;
        private HashMap<Day, ArrayList<Dreams>> dreams = null;
        /**
         * Column and row of the selected cell, or null. It survives clean and setMonth.
         */
        private Point selected_cell = null;

        private OnDaySelectedListener onDaySelectedListener = null;
        /**
         * Where a possible tap began, or null when no tap is in progress.
         */
        private PointF touch_start = null;
        private Drawable cell_background = null;

        private final int grid_color;
        private final int cell_font_color;
        private final int week_font_color;
        private final int cell_font_selected_color;
        private final int disabled_color;
        private final float grid_thickness;
        private final int tap_threshold;
        private final Paint grid_paint;
        private final Paint circle_paint;
        private final TextPaint cell_text_paint;
        private final TextPaint cell_text_paint_disabled;
        private final TextPaint cell_text_paint_selected;
        private final TextPaint week_text_paint;

        /**
         * Pixel sizes set by onMeasure. Drawing and hit testing read them, so they are 0 before
         * the first measure.
         */
        private float cell_width;
        private float cell_height;
        private float cell_padding;
        private float week_padding;
        private float cell_font_size;
        private float week_font_size;
        private float circle_radius;
        private float circle_space;

        /**
         * Each of these is a ratio applied to cell_width; for example, the cell height is 0.9556
         * of the width.
         */
        private final float cell_proportion;
        private final float cell_font_proportion;
        private final float cell_padding_proportion;
        private final float week_font_proportion;
        private final float week_padding_proportion;

        public MonthPage(Context context, Month month) {
            super(context);
            this.month = month;
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            grid_color = Color.parseColor("#CCCCCC");
            cell_font_color = Color.parseColor("#313131");
            week_font_color = Color.parseColor("#333333");
            cell_font_selected_color = Color.parseColor("#F9F7F7");
            disabled_color = grid_color;
            cell_background = context.getResources().getDrawable(R.drawable.background_calendar_cell);
            String cell_text_typeface = "HelveticaNeueLTStdBd.ttf";
            String week_text_typeface = "ArialRoundedBold.ttf";

            // At least one pixel, so the grid stays visible on low-density screens.
            grid_thickness = Math.max(1f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, display));
            int padding = 0;
            setPadding(padding, padding, padding, padding);

            // Rounded to the nearest pixel: at density 2, 8 * 2 + 0.5 gives 16 px.
            tap_threshold = (int) (TAP_THRESHOLD * display.density + 0.5f);

            grid_paint = new Paint();
            grid_paint.setColor(grid_color);
            grid_paint.setStrokeWidth(grid_thickness);
            grid_paint.setStyle(Paint.Style.STROKE);
            grid_paint.setStrokeCap(Paint.Cap.BUTT);

            circle_paint = new Paint();
            circle_paint.setAntiAlias(true);

            cell_text_paint = new TextPaint();
            cell_text_paint.setAntiAlias(true);
            cell_text_paint.setColor(cell_font_color);
            cell_text_paint.setTypeface(TypeFaceProvider.getTypeFace(context, cell_text_typeface));

            // The copies share the typeface and antialiasing and differ only in color. onMeasure
            // sets the text size on all three.
            cell_text_paint_disabled = new TextPaint(cell_text_paint);
            cell_text_paint_disabled.setColor(disabled_color);

            cell_text_paint_selected = new TextPaint(cell_text_paint);
            cell_text_paint_selected.setColor(cell_font_selected_color);

            week_text_paint = new TextPaint();
            week_text_paint.setAntiAlias(true);
            week_text_paint.setColor(week_font_color);
            week_text_paint.setTypeface(TypeFaceProvider.getTypeFace(context, week_text_typeface));

            cell_proportion = 0.95555556f;
            cell_font_proportion = 0.47777778f;
            cell_padding_proportion = 7f / 45f;
            week_font_proportion = 16f / 72f;
            week_padding_proportion = 0.07777778f;
        }

        /**
         * Ignores null and an equal month; otherwise it drops the cached grid so the next draw
         * rebuilds it. After clean, this.month is null, so any new month is accepted. The selected
         * cell is not reset.
         */
        public MonthPage setMonth(Month month) {
            if (month != null && !month.equals(this.month)) {
                days = null;
                this.month = month;
                invalidate();
            }
            return this;
        }

        public Month getMonth() {
            return month;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cell width is derived from an exact width, so any other measure mode is rejected
            // rather than guessed.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                throw new IllegalStateException(String.format(
                    "%s must be given exact width",
                    getClass().getSimpleName()
                ));
            }
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = specWidth - getPaddingLeft() - getPaddingRight();

            // Seven cells and eight grid lines share the width. At 360 px with 2 px lines this
            // gives (360 - 16) / 7 ≈ 49.14 per cell.
            float cell_width = (maxWidth - (COLUMNS + 1) * grid_thickness) / COLUMNS;
            float cell_height = cell_width * cell_proportion;

            float width = maxWidth;
            // Six rows and seven grid lines. In the example: round(6 * 46.96 + 14) = 296, plus a
            // header of 0.3 * 49.14 ≈ 14.74, giving a measured height of 311.
            float height = Math.round(ROWS * cell_height + (ROWS + 1) * grid_thickness);
            width += getPaddingLeft() + getPaddingRight();
            height += getPaddingTop() + getPaddingBottom();

            if (width > specWidth) width = specWidth;
            if (height > specHeight) height = specHeight;

            // Store cell dimensions
            this.cell_width = cell_width;
            this.cell_height = cell_height;
            // With a 49.14 px cell, padding is 7.64, the cell font 23.48, the week font 10.92 and
            // the week padding 3.82.
            this.cell_padding = cell_padding_proportion * cell_width;
            this.week_padding = week_padding_proportion * cell_width;
            this.cell_font_size = cell_font_proportion * cell_width;
            this.week_font_size = week_font_proportion * cell_width;

            // Set paint font size
            cell_text_paint.setTextSize(cell_font_size);
            cell_text_paint_disabled.setTextSize(cell_font_size);
            cell_text_paint_selected.setTextSize(cell_font_size);
            week_text_paint.setTextSize(week_font_size);

            // Find maximum circle diameter that would keep it inside the cell
            float diagonal_space = (cell_height - cell_font_size * 0.95f - 2 * cell_padding);
            // With those numbers the vertical room is 46.96 - 22.31 - 15.29 ≈ 9.36, and three
            // circles across leave (49.14 - 22.16) / 3 ≈ 8.99. The diameter is therefore 8.99 and
            // the radius about 4.5.
            float horizontal_space = (cell_width - (2 + 0.9f) * cell_padding) / 3f;
            float diameter = Math.min(diagonal_space, horizontal_space);
            float _radius = diameter / 2;

            this.circle_radius = _radius;
            // Centre-to-centre step: one diameter plus half of the width left after padding and
            // three diameters, here 8.99 + (49.14 - 15.29 - 26.97) / 2 ≈ 12.43.
            this.circle_space = 2 * _radius + (cell_width - 2 * cell_padding - 6 * _radius) / 2f;

            // Calculate height of week days row
            float header_height = week_padding + week_font_size;

            // The weekday header sits above the grid, so its height is added on top of the grid
            // height.
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(Math.round(width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(height + header_height), MeasureSpec.EXACTLY));
        }

        /**
         * One grid line precedes each column. With 2 px lines and 49.14 px cells, column 2 starts
         * at 3*2 + 2*49.14 = 104.28 plus the left padding.
         */
        private float getCellLeft(int posX) {
            return getPaddingLeft() + grid_thickness * (posX + 1) + cell_width * posX;
        }

        /**
         * Same layout vertically, shifted down by the weekday header.
         */
        private float getCellTop(int posY) {
            return getPaddingTop() + grid_thickness * (posY + 1) + cell_height * posY +
                    week_padding + week_font_size;
        }

        private float getCellRight(int posX) {
            return getCellLeft(posX) + cell_width;
        }

        private float getCellBottom(int posY) {
            return getCellTop(posY) + cell_height;
        }

        public float getCellWidth() {
            return cell_width;
        }

        /**
         * Draws in this order: state background, day number at the bottom right, then up to three
         * dream dots at the top right. onDraw does not use the returned frame.
         */
        private RectF drawCell(Canvas canvas, int posX, int posY, int currentMonth, Day dayToDraw,
                               Day today, boolean isSelected) {

            float left = getCellLeft(posX), top = getCellTop(posY);
            RectF frame = new RectF(left, top, left + cell_width, top + cell_height);
            // Only the month number is compared; within a 42-day grid no day from another month
            // shares it.
            boolean isCurrentMonth = (currentMonth == dayToDraw.month), isToday = dayToDraw.equals(today);

            // Draw background
            if (cell_background != null && (isSelected || isToday)) {
                // The state set holds selected, today, or both in that order. This branch runs
                // only when at least one applies, and the drawable chooses its look from these
                // states.
                int[] stateSet = new int[(isSelected ? 1 : 0) + (isToday ? 1 : 0)];
                if (isSelected) stateSet[0] = STATE_SELECTED;
                if (isToday) stateSet[isSelected ? 1 : 0] = STATE_TODAY;

                // Rounded outward so a frame with fractional edges is fully covered.
                Rect bounds = new Rect(
                    (int) Math.floor(frame.left),
                    (int) Math.floor(frame.top),
                    (int) Math.ceil(frame.right),
                    (int) Math.ceil(frame.bottom));

                cell_background.setState(stateSet);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && cell_background.getCurrent() instanceof ColorDrawable) {
                    // Below API 16, ColorDrawables are drawn onto a temporary bitmap first
                    Bitmap temp_bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                    cell_background.setBounds(0, 0, bounds.width(), bounds.height());
                    cell_background.draw(new Canvas(temp_bitmap));
                    canvas.drawBitmap(temp_bitmap, bounds.left, bounds.top, null);
                } else {
                    cell_background.setBounds(bounds);
                    cell_background.draw(canvas);
                }
            }

            // Draw day number
            String dayString = Integer.toString(dayToDraw.day);
            // Selection takes priority over the month check, so a selected day from a neighbouring
            // month still uses the selected color.
            TextPaint text_paint;
            if (isSelected) {
                text_paint = cell_text_paint_selected;
            } else if (isCurrentMonth) {
                text_paint = cell_text_paint;
            } else {
                text_paint = cell_text_paint_disabled;
            }
            float text_width = text_paint.measureText(dayString);
            // Right-aligned: the text ends cell_padding from the right edge and its baseline sits
            // cell_padding above the bottom.
            float text_x = frame.left + cell_width - cell_padding - text_width;
            float text_y = frame.top + cell_height - cell_padding + text_paint.baselineShift;
            canvas.drawText(dayString, text_x, text_y, text_paint);

            // Draw dreams colors
            if (dreams != null && !dreams.isEmpty()) {
                // Looks up by Day equality, so a grid day matches dreams with the same date.
                ArrayList<Dreams> _dreams = dreams.get(dayToDraw);
                if (_dreams != null) {
                    // The first dot sits in the top right corner and each further dot moves left
                    // by circle_space. Dots on days outside this month use the grey disabled
                    // color.
                    float cy = top + cell_padding + circle_radius;
                    float cx = left + cell_width - cell_padding - circle_radius;

                    // Draws only up to 3 circles
                    for (int i = 0, dreamsSize = Math.min(3, _dreams.size()); i < dreamsSize; i++) {
                        Dreams dream = _dreams.get(i);
                        int color = isCurrentMonth ? dream.getAverageColor() : disabled_color;
                        circle_paint.setColor(color);
                        canvas.drawCircle(cx, cy, circle_radius, circle_paint);
                        cx -= circle_space;
                    }
                }
            }

            return frame;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Today is taken at each draw, so the highlight follows the clock on the next redraw.
            Day[][] days = getDaysMatrix();
            Day today = new Day();
            int currentMonth = month.month;

            // Draw week days
            Rect text_bounds = new Rect();
            for (int c = 0; c < COLUMNS; c++) {
                String day = WEEK_DAYS[c];
                week_text_paint.getTextBounds(day, 0, day.length(), text_bounds);
                // Centred in the column. Subtracting text_bounds.left removes the glyph's left
                // offset from the measured bounds.
                float left = getCellLeft(c) + (cell_width - text_bounds.width()) / 2f - text_bounds.left;
                float top = week_font_size - week_text_paint.baselineShift;
                canvas.drawText(day, left, top, week_text_paint);
            }

            // Draw each cell
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLUMNS; c++) {
                    // The grid array is indexed [column][row], hence days[c][r].
                    drawCell(canvas, c, r, currentMonth, days[c][r], today,
                            selected_cell != null && selected_cell.equals(c, r));
                }
            }

            // Draw grid
            float half_grid_thickness = grid_thickness / 2;
            float max_right = getWidth() - getPaddingRight() - half_grid_thickness;
            float max_bottom = getHeight() - getPaddingBottom() - half_grid_thickness;

            // A stroke is centred on its path, so the outer rectangle is moved out by half a line
            // so that it lands on the gaps outside the first and last cells.
            RectF grid_rect = new RectF(
                getCellLeft(0) - half_grid_thickness,
                getCellTop(0) - half_grid_thickness,
                getCellRight(COLUMNS - 1) + half_grid_thickness,
                getCellBottom(ROWS - 1) + half_grid_thickness);

            // If grid is clipped by container bounds account for that
            if (grid_rect.right > max_right) grid_rect.right = max_right;
            if (grid_rect.bottom > max_bottom) grid_rect.bottom = max_bottom;

            canvas.drawRect(grid_rect, grid_paint);

            // Draw cell marks
            float startY = grid_rect.top, stopY = grid_rect.bottom;
            for (int i = COLUMNS - 1; i >= 1; i--) {
                // Line i sits in the gap before column i: left + i*(cell_width + thickness) equals
                // getCellLeft(i) minus half a line.
                float X = grid_rect.left + i * (cell_width + grid_thickness);
                canvas.drawLine(X, startY, X, stopY, grid_paint);
            }

            float startX = grid_rect.left, stopX = grid_rect.right;
            for (int i = ROWS - 1; i >= 1; i--) {
                float Y = grid_rect.top + i * (cell_height + grid_thickness);
                canvas.drawLine(startX, Y, stopX, Y, grid_paint);
            }
        }

        private Day[][] getDaysMatrix() {
            if (days == null) {
                Calendar month = this.month.toCalendar();
                int[] dimensions = new int[]{COLUMNS, ROWS};
                // Array.newInstance with {7, 6} creates a Day[7][6] whose first index is the
                // column.
                days = (Day[][]) Array.newInstance(Day.class, dimensions);
                // Shifts back by the days from the locale's first weekday to the weekday of the 1st
                // so that column 0 is that first weekday. With Sunday first (1) and the 1st on a
                // Wednesday (4), the grid starts three days earlier; with Monday first (2) and the
                // 1st on a Sunday (1), six days earlier.
                month.add(Calendar.DAY_OF_MONTH, (month.getFirstDayOfWeek() - month.get(Calendar.DAY_OF_WEEK) - 7) % 7);
                // The column advances fastest, so each row holds one week of consecutive days.
                for (int r = 0; r < ROWS; r++) {
                    for (int c = 0; c < COLUMNS; c++) {
                        days[c][r] = new Day(month);
                        month.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
            return days;
        }

        /**
         * Redraws only when no map was set or the new one differs by HashMap equality. Passing the
         * same map again does nothing.
         */
        public void setDreams(HashMap<Day, ArrayList<Dreams>> dreams) {
            if (this.dreams == null || !this.dreams.equals(dreams)) {
                this.dreams = dreams;
                invalidate();
            }
        }

        /**
         * Drops references before the page is recycled. days and selected_cell stay until
         * setMonth.
         */
        public void clean() {
            dreams = null;
            month = null;
            onDaySelectedListener = null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A tap starts on ACTION_DOWN inside the grid below the header and is cancelled by
            // moving more than tap_threshold. It completes on ACTION_UP or ACTION_CANCEL by
            // selecting the cell under the final position.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    float half_thickness = grid_thickness / 2;
                    float left = half_thickness;
                    float top = half_thickness + week_padding + week_font_size;
                    if (y >= top) {
                        if (x >= left && x <= MeasureSpec.getSize(getWidth()) - left) {
                            touch_start = new PointF(event.getX(), event.getY());
                            // Returning true claims the gesture, so its later events reach this
                            // view.
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (touch_start != null) {
                        touch_start = null;
                        x = event.getX();
                        y = event.getY();
                        half_thickness = grid_thickness / 2;
                        left = half_thickness;
                        top = half_thickness + week_padding + week_font_size;
                        // The cell is found by splitting the view evenly into columns and rows.
                        // Results outside 0..6 or 0..5 are rejected by setDaySelection.
                        float _width = (MeasureSpec.getSize(getWidth()) - half_thickness - left) / COLUMNS;
                        float _height = (MeasureSpec.getSize(getHeight()) - half_thickness - top) / ROWS;
                        // Example at width 360, height 311 and 2 px lines: left is 1 and top is 1
                        // + 3.82 + 10.92 = 15.74. A cell spans (360 - 2) / 7 ≈ 51.14 by (311 -
                        // 16.74) / 6 ≈ 49.04, so a touch at (120, 100) gives column 2, row 1.
                        int posX = (int) Math.floor((x - left) / _width);
                        int posY = (int) Math.floor((y - top) / _height);
                        return setDaySelection(posX, posY, false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touch_start != null) {
                        float distance = (float) Math.sqrt(
                            Math.pow((double) (event.getX() - touch_start.x), 2) +
                            Math.pow((double) (event.getY() - touch_start.y), 2));

                        // A drag farther than the threshold, such as a page swipe, is not treated
                        // as a tap.
                        if (distance > tap_threshold) touch_start = null;
                    }
                    break;
            }
            return false;
        }

        /**
         * A null day clears the selection. Returns false when the day is already selected or is
         * not among the 42 shown days; otherwise the first matching cell in row order is selected.
         */
        public boolean setDaySelection(Day day, boolean noListener) {
            if (day == null) {
                clearDaySelection();
            } else {
                Day[][] days = getDaysMatrix();
                // Skips the search when the day is already in the selected cell.
                if (selected_cell == null || !day.equals(days[selected_cell.x][selected_cell.y])) {
                    int x = -1, y = -1;
                    boolean stop = false;
                    for (int r = 0; !stop && r < ROWS; r++) {
                        for (int c = 0; c < COLUMNS; c++) {
                            if (days[c][r].equals(day)) {
                                x = c;
                                y = r;
                                stop = true;
                                break;
                            }
                        }
                    }
                    if (x != -1 && y != -1) {
                        return setDaySelection(x, y, noListener);
                    }
                }
            }
            return false;
        }

        /**
         * Rejects the current cell and any cell outside the grid. With noListener the selection is
         * made silently; the adapter does this when it selects a day on another page.
         */
        private boolean setDaySelection(int cell_x, int cell_y, boolean noListener) {
            if ((selected_cell == null || cell_x != selected_cell.x || cell_y != selected_cell.y) &&
                (cell_x >= 0 && cell_y >= 0 && cell_x < COLUMNS && cell_y < ROWS)) {
                selected_cell = new Point(cell_x, cell_y);
                invalidate();
                if (!noListener && onDaySelectedListener != null) {
                    onDaySelectedListener.onDaySelected(getDaysMatrix()[cell_x][cell_y]);
                }
                return true;
            }
            return false;
        }

        public void clearDaySelection() {
            // Does nothing when nothing is selected. Otherwise it always notifies the listener
            // with null, which the adapter takes as emptying the day's list.
            if (selected_cell != null) {
                selected_cell = null;
                invalidate();
                if (onDaySelectedListener != null) {
                    onDaySelectedListener.onDaySelected(null);
                }
            }
        }

        /**
         * Returns a grid day, which may belong to a neighbouring month.
         */
        public Day getSelectedDay() {
            return selected_cell == null ? null :
                getDaysMatrix()[selected_cell.x][selected_cell.y];
        }

        public void setOnDaySelectedListener(OnDaySelectedListener onDaySelectedListener) {
            this.onDaySelectedListener = onDaySelectedListener;
        }

        public OnDaySelectedListener getOnDaySelectedListener() {
            return onDaySelectedListener;
        }

        public float getGridThickness() {
            return grid_thickness;
        }

        public static interface OnDaySelectedListener {
            void onDaySelected(Day day);
        }
    }

    /**
     * Pages are keyed by the Month objects that instantiateItem returns. The page selection drives
     * the title, the arrows, the journal list and the add-dream footer.
     */
    static final class MonthPagerAdapter extends PagerAdapter
            implements ViewPager.OnPageChangeListener, MonthPage.OnDaySelectedListener {

        /**
         * At most two cleaned pages are kept for reuse; any more are dropped.
         */
        private static final int RECYCLE_ELEMENTS = 2;
        private static final int ADD_DREAM_LAYOUT = R.layout.listitem_calendar_add_dream;

        /**
         * Live pages keyed by Month, filled by instantiateItem and emptied by destroyItem.
         */
        private final HashMap<Month, MonthPage> pages = new HashMap<Month, MonthPage>();
        private final Queue<MonthPage> recycle = new ArrayDeque<MonthPage>(RECYCLE_ELEMENTS);

        private final TextView month;
        private final View btn_previous, btn_next, btn_add_dream;
        private final ViewPager viewPager;
        private final PullToRefreshListView journal;
        /**
         * The activity's grouping; null until the first setDreams call.
         */
        private HashMap<Day, ArrayList<Dreams>> dreams = null;

        final Context context;

        private MonthPagerAdapter(Month starting_month, Activity activity, ViewPager viewPager,
                TextView month, View btn_previous, View btn_next, PullToRefreshListView journal_list) {
            context = activity;
            this.viewPager = viewPager;
            this.month = month;
            this.journal = journal_list;
            this.btn_previous = btn_previous;
            this.btn_next = btn_next;

            btn_previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previousPage();
                }
            });

            btn_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextPage();
                }
            });

            // The adapter is set before setCurrentItem so the starting position lies within its
            // count. Passing false jumps there without scrolling.
            viewPager.setOnPageChangeListener(this);
            viewPager.setAdapter(this);
            viewPager.setCurrentItem(starting_month.getIndex(), false);
            // Leaves 10 dp between pages.
            viewPager.setPageMargin(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    activity.getResources().getDisplayMetrics())));

            // Inflated without a parent; its click listener is set in onDaySelected.
            btn_add_dream = activity.getLayoutInflater().inflate(R.layout.listitem_calendar_add_dream, null);
            journal_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Asks the service to reload. The spinner stops when updateDreams runs after a
                    // matching broadcast.
                    dreamService.updateAllData(false, true, false, false);
                }
            });
            // The footer is added before the adapter is set, which older ListView versions
            // require. With a null adapter the list shows only the footer.
            journal_list.getRefreshableView().addFooterView(btn_add_dream);
            journal_list.getRefreshableView().setFooterDividersEnabled(false);
            journal_list.setAdapter(null);
        }

        public static MonthPagerAdapter bind(Month starting_month, Activity activity, ViewPager viewPager,
                TextView month, View btn_previous, View btn_next, PullToRefreshListView journal_list) {
            return new MonthPagerAdapter(starting_month, activity, viewPager, month, btn_previous, btn_next, journal_list);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The position is the month index, so fromIndex recovers the month.
            Month month = Month.fromIndex(position);
            MonthPage page;
            if (recycle.isEmpty()) {
                page = new MonthPage(context, month);
            } else {
                // A reused page gets the new month, which resets its grid.
                page = recycle.poll().setMonth(month);
            }
            page.setDreams(dreams);
            page.setOnDaySelectedListener(this);
            // The returned Month is the pager's key; isViewFromObject and destroyItem use it to
            // find the page.
            pages.put(month, page);
            // With a MATCH_PARENT width the pager measures the page at an exact width, which
            // onMeasure requires.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(page, lp);
            return month;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Month month = (Month) object;
            MonthPage page = pages.get(month);
            if (page != null) {
                container.removeView(page);
                pages.remove(month);
                page.clean();
                // Cleaned pages beyond the queue's two slots are not kept.
                if (recycle.size() < RECYCLE_ELEMENTS) {
                    recycle.add(page);
                }
            }
        }

        /**
         * The pager does not size itself to its pages, so its height is set to the current page's
         * measured height, and only when that height differs. Negative side margins of one grid
         * line widen the pager past its parent, whose layout params must be LinearLayout params.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            MonthPage page = pages.get(object);
            if (page != null) {
                int height = page.getMeasuredHeight();
                // Rewrites ViewPager layout params only if necessary
                if (viewPager.getHeight() != height) {
                    int offset = -Math.round(page.getGridThickness());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
                    lp.setMargins(offset, 0, offset, 0);
                    viewPager.setLayoutParams(lp);
                }
            }
        }

        @Override
        public int getCount() {
            return Month.MONTHS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Matches a page to its Month key by month equality.
            return ((MonthPage) view).getMonth().equals(o);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the page's own index instead of POSITION_NONE, so notifyDataSetChanged keeps
            // existing pages rather than recreating them.
            return ((Month) object).getIndex();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Month.fromIndex(position).toMonthYear();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        public int getCurrentPage() {
            return viewPager.getCurrentItem();
        }

        private void setCurrentPage(int new_position) {
            // Out-of-range or unchanged positions are ignored, so the arrows do nothing at the
            // first and last months.
            if (new_position >= 0 && new_position < getCount() && new_position != getCurrentPage()) {
                viewPager.setCurrentItem(new_position, true);
            }
        }

        public void previousPage() {
            setCurrentPage(getCurrentPage() - 1);
        }

        public void nextPage() {
            setCurrentPage(getCurrentPage() + 1);
        }

        public void onRefreshComplete() {
            journal.onRefreshComplete();
        }

        /**
         * Ignores null and equal maps. Every live page receives the new map, then the selected day
         * is announced again so the list shows its updated dreams.
         */
        public void setDreams(HashMap<Day, ArrayList<Dreams>> dreams) {
            if (dreams != null && !dreams.equals(this.dreams)) {
                this.dreams = dreams;
                for (MonthPage page : pages.values()) {
                    page.setDreams(dreams);
                }
                Day day = getSelectedDay();
                onDaySelected(day);
                notifyDataSetChanged();
            }
        }

        public void selectDay(Day day) {
            // Looks only at the current page; if that page is not instantiated nothing happens.
            // The listener is called, so the list fills.
            MonthPage currentPage = pages.get(Month.fromIndex(getCurrentPage()));
            if (currentPage != null) {
                currentPage.setDaySelection(day, false);
            }
        }

        public Day getSelectedDay() {
            Day day = null;
            Month month = Month.fromIndex(getCurrentPage());
            if (month != null) {
                MonthPage page = pages.get(month);
                if (page != null) {
                    day = page.getSelectedDay();
                }
            }
            return day;
        }

        /**
         * Called by pages on taps and when a selection is cleared, and by setDreams. While dreams
         * is null the list is left as it is. A null day or a day without dreams shows an empty
         * list with only the footer.
         */
        @Override
        public void onDaySelected(final Day day) {
            if (dreams != null) {
                ArrayList<Dreams> _dreams = null;
                if (day != null) {
                    _dreams = dreams.get(day);
                }
                journal.setAdapter(_dreams == null ? null : new JournalActivity.JournalListAdapter(context, _dreams));
            }
            // Rebound on every selection so the footer opens AddDreamActivity for the latest day.
            // With no day, the intent carries no dreamTime extra.
            btn_add_dream.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addDream = new Intent(context, AddDreamActivity.class);
                    addDream.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    if (day != null) {
                        addDream.putExtra("dreamTime", day.toIsoTime());
                    }
                    context.startActivity(addDream);
                }
            });
            // A leading or trailing day from another month is selected on that month's page
            // without a callback, then the pager moves one page toward it. This only happens when
            // that page is already instantiated. The move clears this page's selection, which
            // empties the list, so the day is handed over again from its own page.
            if (day != null) {
                Month currentMonth = Month.fromIndex(getCurrentPage());
                Month otherMonth = new Month(day.year, day.month);
                if (!currentMonth.equals(otherMonth)) {
                    MonthPage page = pages.get(otherMonth);
                    if (page != null) {
                        page.setDaySelection(day, true);
                        // An earlier year, or the same year with an earlier month, moves back; for
                        // example, a February day while March is shown calls previousPage.
                        if (currentMonth.year > otherMonth.year ||
                            (currentMonth.year == otherMonth.year && currentMonth.month > otherMonth.month)) {
                            previousPage();
                        } else {
                            nextPage();
                        }
                        // getCurrentPage already reports the new page here, so this call finds
                        // matching months and only refreshes the list and the footer.
                        onDaySelected(day);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The title follows the newly selected page.
            month.setText(getPageTitle(position));
            // Clearing a selection notifies this adapter with null, which empties the list. A day
            // already placed silently on the new page stays selected.
            for (Map.Entry<Month, MonthPage> page : pages.entrySet()) {
                if (position != getItemPosition(page.getKey())) {
                    page.getValue().clearDaySelection();
                }
            }
        }
    }
}
