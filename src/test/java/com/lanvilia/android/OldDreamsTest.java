/*
 * Runs the dream screens end to end against a StandInServer rule. setUp signs a user up, downloads
 * the token and loads all data into a DreamService bound for the whole app, with AsyncTasks run
 * inline. Tests seed dreams through dreams() and start a screen with start(). They then read its
 * views and click, drag or long-press them, and check what the screen shows, what it starts and
 * what the service holds afterwards. Screens that change only as they are drawn, such as the
 * calendar and the dream pager, are polled with until and untilDrawn, and the chart tests render
 * into bitmaps and check single pixels, which native graphics mode and the fixed 360 by 640 dp
 * screen make real.
 */
package com.lanvilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvilia.chart.DreamColorsChart;
import com.lanvilia.chart.DreamLineChart;
import com.lanvilia.chart.DreamPieChart;
import com.lanvilia.design.AvatarCreator;
import com.lanvilia.design.DrawableManager;
import com.lanvilia.design.TagEditText;
import com.lanvilia.design.TagView;
import com.lanvilia.gson.Colors;
import com.lanvilia.gson.DashboardColorsData;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.Emotions;
import com.lanvilia.gson.Tags;
import com.lanvilia.libs.RestClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The older dream screens (dashboard, calendar, journal, dream pager, add dream) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OldDreamsTest {

    /**
     * mServer.get() gives the server's base URL, and the avatar test also stores a picture through
     * it.
     */
    @Rule
    public final StandInServer mServer = new StandInServer(true);
    private Application mApp;
    private DreamService mService;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so a service call has finished when it returns;
        // only posts to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        mService = StandInServer.bindDreamService(mApp);
        // The account must exist on the server before downloadAuthToken can sign in with it.
        StandInServer.signUpOnServer(mService);
        mService.downloadAuthToken("ann@example.org", "secret12");
        // All four flags are set, so every part of the data is loaded before a test begins.
        mService.updateAllData(true, true, true, true);
        idle();
        assertTrue(mService.isLogged());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times, 20 ms apart, advancing the main looper's clock each time. That is
        // about 5 seconds of waiting before the final assert fails.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    /** Robolectric draws no frames, and a pager's settling scroll moves only as it is drawn: each check draws the screen. */
    private static void untilDrawn(View screen, Callable<Boolean> condition) throws Exception {
        // One screen-sized bitmap is drawn over and over. The screen must already be laid out,
        // since createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            screen.draw(canvas);
            return condition.call();
        });
    }

    private static String today(String time) {
        // Today's date in the default time zone, with the given time and a literal Z, in the same
        // form as the fixed dream dates.
        return new SimpleDateFormat("yyyy-MM-dd'T'" + time + "'Z'").format(new Date());
    }

    private static Dreams dream(String date, String mood, String title, String color) {
        Dreams dream = new Dreams();
        dream.setDreamDate(date);
        dream.setMood(mood);
        dream.setTitle(title);
        dream.addEmotion(new Emotions("joy", true));
        dream.addColor(new Colors(color));
        // Every dream here carries the same generic tag, which is the first chip on the
        // dashboard's tag card.
        dream.addTag(new Tags().setType("generic").setData("sea"));
        return dream;
    }

    /** Adds dreams on the server, then refreshes the service as the sign-in does. */
    private void dreams(Dreams... dreams) {
        // Each add is flushed before the next, so the dreams reach the server one after another.
        for (Dreams dream : dreams) {
            mService.addNewDream(dream);
            idle();
        }
        // The refresh fills the dashboard and the lists from the server, as they are after
        // sign-in.
        mService.updateAllData(true, true, true, true);
        idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dashboard card made from this layout, or null. */
    private static View card(DashboardActivity activity, int layout) {
        // The pull-to-refresh wrapper holds the real ListView, and that list's adapter items are
        // the cards' layout ids.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.menu_list)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (Integer.valueOf(layout).equals(adapter.getItem(i)))
                return adapter.getView(i, null, list);
        // Null when the dashboard has no card with that layout.
        return null;
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t, so they form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Moves in 20 px steps: from 5 to 600 that is 30 moves, from 5 up to 585, before the lift
        // at 600.
        for (float y = fromY; y <= toY; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void dashboardShowsCardsFromTheDreamsAndPullToRefreshReloadsThem() throws Exception {
        dreams(dream("2014-03-03T08:00:00Z", "pleasant", "Sea", "#3366CC"),
                dream("2014-03-04T08:00:00Z", "pleasant", "Shore", "#3366CC"),
                dream("2014-03-05T08:00:00Z", "unpleasant", "Storm", "#3366CC"));
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        assertNotNull(card(dashboard, R.layout.listitem_dashboard_chart));
        View mood = card(dashboard, R.layout.listitem_dashboard_mood);
        // Two of the three dreams are pleasant: 200 / 3 truncates to 66, and the one unpleasant
        // dream gives 33.
        assertEquals("66", text(mood, R.id.preview_mood_percent));
        assertEquals("Pleasant", text(mood, R.id.preview_mood_label));
        assertEquals("33", text(mood, R.id.dash_mood_neutral_percent));
        assertEquals("Unpleasant", text(mood, R.id.dash_mood_neutral_label));
        // The chip texts end with a space.
        assertEquals("Joy ", ((TextView) ((ViewGroup) card(dashboard, R.layout.listitem_dashboard_emotions)
                .findViewById(R.id.preview_emotions)).getChildAt(0)).getText().toString());
        assertEquals("3", text(card(dashboard, R.layout.listitem_dashboard_stats), R.id.dashstats_tracked_value));
        assertEquals("Sea ", ((TextView) ((ViewGroup) card(dashboard, R.layout.listitem_dashboard_tags)
                .findViewById(R.id.preview_tags)).getChildAt(0)).getText().toString());

        // A dream written elsewhere shows after a pull on the list.
        new RestClient(mService.getAuthToken(), mApp).addNewDream(dream("2014-03-06T08:00:00Z", "neutral", "Hill", "#3366CC"));
        // A drag from near the top of the list down past most of the screen starts the
        // pull-to-refresh.
        drag(dashboard.findViewById(R.id.menu_list), 5, 600);
        idle();
        assertEquals("4", text(card(dashboard, R.layout.listitem_dashboard_stats), R.id.dashstats_tracked_value));
        // The refreshing state has ended once the reload is through.
        assertFalse(((PullToRefreshListView) dashboard.findViewById(R.id.menu_list)).isRefreshing());
    }

    @Test
    public void coloursCardDrawsMoreColoursThanPixelsAndEmptyColumns() {
        Dreams colourful = dream("2014-03-03T08:00:00Z", "pleasant", "Paint", "#3366CC");
        // 400 extra colours: i * 40000 tops out at 399 * 40000 = 15,960,000, which still fits in
        // six hex digits (0xFFFFFF is 16,777,215).
        for (int i = 0; i < 400; i++)
            colourful.addColor(new Colors(String.format("#%06X", i * 40000)));
        dreams(colourful);
        View colours = card(start(DashboardActivity.class, null), R.layout.listitem_dashboard_color);
        // The card still gets a drawable with more colours than it is wide.
        assertNotNull(((ImageView) colours.findViewById(R.id.colorsDreamChart)).getDrawable());

        // The columns fill the width by count, the last one at the left edge; a column of count 0 takes none.
        int blue = Color.rgb(0x33, 0x66, 0xCC), red = Color.rgb(0xCC, 0x33, 0x33);
        String b = "{count:150,shades:[{code:'#3366CC',count:150}]}", r = "{count:50,shades:[{code:'#CC3333',count:50}]}";
        // Width 300 for a total of 200: red's 50 takes 75 px at x 0 to 74, blue's 150 takes the
        // 225 px from 75 to 299, and the empty first column takes none.
        Bitmap shown = colours(300, "[{count:0,shades:[]}," + b + "," + r + "]", 200);
        assertEquals(red, shown.getPixel(0, 25));
        assertEquals(red, shown.getPixel(74, 25));
        assertEquals(blue, shown.getPixel(75, 25));
        assertEquals(blue, shown.getPixel(299, 25));
        // More colours than pixels: the first colour, 4 of 8, still holds the right half.
        r = "{count:1,shades:[{code:'#CC3333',count:1}]}";
        // Width 4 for a total of 8: blue's 4 takes 2 px at x 2 and 3, while each red of 1 comes to
        // half a pixel.
        shown = colours(4, "[{count:4,shades:[{code:'#3366CC',count:4}]}," + r + "," + r + "," + r + "," + r + "]", 8);
        assertEquals(blue, shown.getPixel(2, 25));
        assertEquals(blue, shown.getPixel(3, 25));
    }

    /** The bitmap a colour chart of this width (50 high) shows for these columns. */
    private Bitmap colours(int width, String columns, int total) {
        // The chart is 50 px high, so row 25, read in the checks, is at mid-height.
        DreamColorsChart chart = new DreamColorsChart(width, 50);
        chart.setDataColumns(new Gson().fromJson(columns, DashboardColorsData[].class), total);
        chart.createChart();
        ImageView view = new ImageView(mApp);
        chart.drawChart(view);
        // drawChart sets a BitmapDrawable on the view, and its bitmap holds exactly what is shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void chartsShowTheirOwnPixelsNotTheViewsEarlierContent() {
        // A laid-out view with a background, and from the second chart on an earlier chart, in it.
        ImageView view = new ImageView(mApp);
        // A green background and a laid-out size give earlier content a chance to show through in
        // the checked pixels.
        view.setBackgroundColor(Color.GREEN);
        view.layout(0, 0, 60, 60);
        DreamLineChart line = new DreamLineChart(60, 60);
        line.setDataPoints(Collections.singletonList(new DreamLineChart.DreamLineChartPoint(30, 30, 10, Color.BLUE)));
        line.createChart();
        line.drawChart(view);
        assertEquals(Color.BLUE, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(36, 30));
        DreamPieChart pie = new DreamPieChart(60, 60);
        pie.setDataSegments(Collections.singletonList(new DreamPieChart.DreamPieChartSegment(100, Color.RED)));
        pie.createChart();
        pie.drawChart(view);
        // A single segment of 100 fills the pie, so pixel (2, 30) near the left edge is red rather
        // than the line chart's blue.
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(2, 30));
        DreamColorsChart colours = new DreamColorsChart(60, 60);
        colours.setDataColumns(new Gson().fromJson("[{count:1,shades:[{code:'#0000FF',count:1}]}]", DashboardColorsData[].class), 1);
        colours.createChart();
        colours.drawChart(view);
        // A single column holding the whole total fills the width, so the middle is blue rather
        // than the pie's red.
        assertEquals(Color.BLUE, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(30, 30));
    }

    @Test
    public void avatarDownloadsCloseTheirConnectionsAndAnErrorPageGivesNull() {
        DrawableManager avatars = new DrawableManager(mApp);
        // A picture that is not on the server gives null, not a bitmap made from the error page.
        assertNull(avatars.fetchDrawable(mServer.get().baseUrl() + "media/none.png"));
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Stores a blue square on the server and appends the returned name to the media path.
        String url = mServer.get().baseUrl() + "media/" + mServer.get().storePicture(AvatarCreator.bitmapToBase64(picture));
        // Each download (a new manager each, as every screen has) closes its connection, not only the stream.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            assertEquals(Color.BLUE, new DrawableManager(mApp).fetchDrawable(url).getPixel(0, 0));
        int now = new File("/proc/self/fd").list().length;
        // Twenty downloads may leave a few descriptors from other work, but not one for each
        // download.
        assertTrue("open files grew from " + open + " to " + now, now < open + 10);
    }

    @Test
    public void dashboardWithoutDreamsShowsTheDemo() {
        DashboardActivity dashboard = start(DashboardActivity.class, null);
        // The demo card greets the user in upper case, with the name on a second line.
        assertEquals("WELCOME\nANN", text(card(dashboard, R.layout.listitem_dashboard_firstaccess), R.id.txtWelcome));
        View role = card(dashboard, R.layout.listitem_dashboard_role);
        assertEquals("70", text(role, R.id.dash_role_first_percent));
        assertEquals("% Protagonist", text(role, R.id.dash_role_first_label));
        assertEquals("% Medium", text(card(dashboard, R.layout.listitem_dashboard_weirdness), R.id.preview_weirdness_label));
        // There is no stats card without dreams.
        assertEquals(null, card(dashboard, R.layout.listitem_dashboard_stats));

        card(dashboard, R.layout.listitem_dashboard_firstaccess).findViewById(R.id.btnAddDream).performClick();
        assertEquals(AddDreamActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /** The month page that the calendar shows, or null before it is laid out. */
    private static View shownPage(ViewPager pager) {
        // The page shown is the child whose left edge matches the pager's scroll position and
        // which has been measured.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0)
                return pager.getChildAt(i);
        return null;
    }

    private static boolean showsColor(ViewPager pager, int color) {
        View page = shownPage(pager);
        if (page == null)
            return false;
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws only that page, so dots from neighbouring months are not counted.
        page.draw(new Canvas(bitmap));
        return hasColor(bitmap, color);
    }

    private static int count(ListView list) {
        // The adapter also counts header and footer views; subtracting them leaves only the dream
        // rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Long-presses the row and answers YES to "Delete this dream?". */
    private static void delete(View row) {
        row.performLongClick();
        // The latest alert dialog is the delete confirmation the long press just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void calendarShowsDotsOnDreamDaysListsTheDayAndDeletesFromIt() throws Exception {
        // Two dreams today in different colours, one in a long-past month, and one in another
        // month that the test later pages to.
        dreams(dream(today("08:00:00"), "pleasant", "Morning", "#3366CC"),
                dream(today("09:00:00"), "neutral", "Later", "#CC3366"),
                dream("2001-01-01T08:00:00Z", "neutral", "Old", "#33CC66"),
                dream("2026-05-31T08:00:00Z", "neutral", "Last week", "#6633CC"));
        CalendarActivity calendar = start(CalendarActivity.class, null);

        ViewPager pager = (ViewPager) calendar.findViewById(R.id.calendar);
        assertTrue(showsColor(pager, 0xFF3366CC));
        assertTrue(showsColor(pager, 0xFFCC3366));
        // The old dream's colour does not appear on the current month's page.
        assertFalse(showsColor(pager, 0xFF33CC66));

        ListView list = ((PullToRefreshListView) calendar.findViewById(R.id.journal_list)).getRefreshableView();
        // Today is selected when the screen opens, so its two dreams are listed.
        assertEquals(2, count(list));
        // Both dreams fall on the same day and their order is not fixed, so whichever row is not
        // "Later" is "Morning".
        int morning = text(row(list, 0), R.id.title).equals("Later") ? 1 : 0;
        assertEquals("Morning", text(row(list, morning), R.id.title));
        // With no day picked yet, the add button hands today on to the add screen.
        assertEquals(new CalendarActivity.Day().toIsoTime(), addDreamTime(calendar, list));

        delete(row(list, morning));
        // The delete removes the dream from the service as well as from the list.
        assertEquals(3, mService.getDreamlist().length);
        assertEquals(1, count(list));
        // The morning dream's colour dot is gone from today.
        assertFalse(showsColor(pager, 0xFF3366CC));

        // 31 May 2026 lies in the sixth week row of its month.
        int months = new CalendarActivity.Month().getIndex() - new CalendarActivity.Month(2026, 5).getIndex();
        // A positive difference means the target month lies earlier, so "previous" is clicked that
        // many times; otherwise "next" is clicked.
        for (int i = 0; i < Math.abs(months); i++) {
            calendar.findViewById(months > 0 ? R.id.btn_previous : R.id.btn_next).performClick();
            idle();
        }
        // The pager scrolls only as it is drawn, so the page is drawn until the target's dot
        // shows.
        untilDrawn(calendar.getWindow().getDecorView(), () -> showsColor(pager, 0xFF6633CC));

        // 1 June, shown on May's page, is picked there: the pager moves to June with the day kept.
        CalendarActivity.Day june = new CalendarActivity.Day(2026, 6, 1);
        ((CalendarActivity.MonthPagerAdapter) pager.getAdapter()).selectDay(june);
        idle();
        // The add screen is handed the picked day itself.
        assertEquals(june.toIsoTime(), addDreamTime(calendar, list));
    }

    /** Taps the add button under the day's dreams; returns the day it hands to the add screen. */
    private static String addDreamTime(Activity calendar, ListView list) {
        ListAdapter day = list.getAdapter();
        // Only footer positions are searched, and the Button among them is the add button.
        for (int i = day.getCount() - list.getFooterViewsCount(); i < day.getCount(); i++)
            if (day.getView(i, null, list) instanceof Button)
                day.getView(i, null, list).performClick();
        // Returns the dreamTime extra of the activity that was just started.
        return shadowOf(calendar).getNextStartedActivity().getStringExtra("dreamTime");
    }

    @Test
    public void calendarStartingOnMondayShowsAMonthThatStartsOnSunday() {
        Locale locale = Locale.getDefault();
        // The German locale starts weeks on Monday.
        Locale.setDefault(Locale.GERMANY);
        try {
            ViewPager pager = (ViewPager) start(CalendarActivity.class, null).findViewById(R.id.calendar);
            // Jumps straight to that month without a scroll animation.
            pager.setCurrentItem(new CalendarActivity.Month(2026, 3).getIndex(), false);
            idle();
            CalendarActivity.MonthPagerAdapter months = (CalendarActivity.MonthPagerAdapter) pager.getAdapter();
            months.selectDay(new CalendarActivity.Day(2026, 3, 1));
            // The first day of a month that starts on a Sunday, the last column of a Monday-first
            // week, stays selected once picked.
            assertEquals(new CalendarActivity.Day(2026, 3, 1), months.getSelectedDay());
        } finally {
            // Restores the default locale so later tests do not run in German.
            Locale.setDefault(locale);
        }
    }

    private static boolean hasColor(Bitmap bitmap, int color) {
        // Scans every pixel and stops at the first match.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }

    private static ListView journalList(Activity journal) {
        return ((PullToRefreshListView) journal.findViewById(R.id.journal_list)).getRefreshableView();
    }

    private static View row(ListView list, int i) {
        // Position i counts from the first dream row, after the header views.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    @Test
    public void journalListsDeletesOnLongPressAndOpensTheDream() {
        dreams(dream("2014-03-03T08:00:00Z", "pleasant", "Sea", "#3366CC"),
                dream("2014-03-04T08:00:00Z", "unpleasant", "Storm", "#3366CC"));
        JournalActivity journal = start(JournalActivity.class, null);
        ListView list = journalList(journal);
        assertEquals(2, count(list));
        View storm = row(list, 0);
        // The newest dream comes first.
        assertEquals("Storm", text(storm, R.id.title));
        assertEquals("AN UNPLEASANT DREAM", text(storm, R.id.mood));

        storm.performClick();
        // Tapping the row opens the dream screen with the dream as its "target" extra.
        Dreams target = (Dreams) shadowOf(journal).getNextStartedActivity().getSerializableExtra("target");
        assertEquals("Storm", target.getTitle());

        // Opened with the id of a dream alone, it shows that dream's similar dreams.
        Intent similar = new Intent(mApp, JournalActivity.class).putExtra("SimilarDreamID", target.getID());
        ListView similarList = journalList(start(JournalActivity.class, similar));
        // Only the other dream is similar; the dream itself is left out.
        assertEquals(1, count(similarList));
        assertEquals("Sea", text(row(similarList, 0), R.id.title));

        // A long press on the row built earlier still deletes that dream.
        delete(storm);
        assertEquals(1, count(list));
        assertEquals("Sea", text(row(list, 0), R.id.title));
        assertEquals(1, mService.getDreamlist().length);
    }

    @Test
    public void dreamScreenComesBackAfterRotation() {
        dreams(dream("2014-03-03T08:00:00Z", "pleasant", "Sea", "#3366CC"));
        Dreams sea = mService.getDreamlist()[0];
        ActivityController<DreamActivity> controller = Robolectric.buildActivity(DreamActivity.class,
                new Intent(mApp, DreamActivity.class).putExtra("target", sea)).setup();
        idle();
        // recreate runs the destroy and create that a rotation causes.
        controller.recreate();
        idle();
        // A page tagged with the dream is back in the pager after the rebuild.
        assertNotNull(controller.get().findViewById(R.id.pager).findViewWithTag(sea));
    }

    @Test
    public void dreamPagerSwipesAndItsBannerOpensTheSimilarDreams() throws Exception {
        dreams(dream("2014-03-03T08:00:00Z", "pleasant", "Sea", "#3366CC"),
                dream("2014-03-04T08:00:00Z", "neutral", "Beach", "#3366CC"),
                dream("2014-03-05T08:00:00Z", "neutral", "Desk", "#CC3366"));
        Dreams[] all = mService.getDreamlist();
        final DreamActivity activity = start(DreamActivity.class, new Intent(mApp, DreamActivity.class).putExtra("target", all[1]));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager opens at the target dream's position in the list.
        assertEquals(1, pager.getCurrentItem());

        pager.beginFakeDrag();
        // A leftward drag of 300 px heads for the next page.
        pager.fakeDragBy(-300);
        pager.endFakeDrag();
        final View screen = activity.getWindow().getDecorView();
        final int[] at = new int[2];
        untilDrawn(screen, () -> {
            pager.findViewWithTag(all[2]).getLocationInWindow(at);
            // The pager has settled when the third dream is current and its page starts at the
            // window's left edge.
            return pager.getCurrentItem() == 2 && at[0] == 0;
        });
        // The banner's parent becomes clickable once the similar dreams have arrived.
        untilDrawn(screen, () -> activity.findViewById(R.id.banner).getParent() != null
                && ((View) activity.findViewById(R.id.banner).getParent()).isClickable());
        ((View) activity.findViewById(R.id.banner).getParent()).performClick();

        Intent similar = shadowOf(activity).getNextStartedActivity();
        // The journal is opened with the id of the dream being shown.
        assertEquals(all[2].getID(), similar.getStringExtra("SimilarDreamID"));
        JournalActivity journal = start(JournalActivity.class, similar);
        ListView list = journalList(journal);
        int count = count(list);
        // Similar dreams leave out the dream itself, so one or two of the other two are listed.
        assertTrue(count > 0 && count < 3);
        for (int i = 0; i < count; i++)
            assertNotEquals(all[2].getTitle(), text(row(list, i), R.id.title));

        // A dream deleted here is gone once the similar dreams are fetched again.
        String gone = text(row(list, 0), R.id.title);
        delete(row(list, 0));
        // The list is fetched again after a delete, so it shrinks by one in time.
        until(() -> count(list) == count - 1);
        for (int i = 0; i < count - 1; i++)
            assertNotEquals(gone, text(row(list, i), R.id.title));
        // Three dreams were seeded and one was deleted.
        assertEquals(2, mService.getDreamlist().length);
    }

    @Test
    public void similarDreamsThatFailToDownloadAreNoEarlierDreamsList() throws Exception {
        dreams(dream("2014-03-03T08:00:00Z", "pleasant", "Sea", "#3366CC"),
                dream("2014-03-04T08:00:00Z", "neutral", "Beach", "#3366CC"));
        Dreams[] all = mService.getDreamlist();
        // Loads a similar list for the first dream first, so there is an earlier list that could
        // be shown in the wrong place.
        mService.downloadSimilarDreamlist(all[0].getID());
        idle();
        assertEquals(1, mService.getSimilarDreamlist().length);
        // The server can't be reached for the other dream's.
        System.setProperty("lanvilia.api.url", "http://127.0.0.1:1/");
        DreamActivity activity = start(DreamActivity.class, new Intent(mApp, DreamActivity.class).putExtra("target", all[1]));
        // Waits for the failed download's broadcast that names the second dream.
        until(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(sent ->
                all[1].getID().equals(sent.getStringExtra("similar_dreamlist_downloaded_id_dream"))));
        idle();
        // The banner stays unclickable, as there are no similar dreams to open.
        assertFalse(((View) activity.findViewById(R.id.banner).getParent()).isClickable());

        Intent similar = new Intent(mApp, JournalActivity.class).putExtra("SimilarDreamID", all[1].getID());
        // No adapter: the journal shows nothing rather than the first dream's list.
        assertNull(journalList(start(JournalActivity.class, similar)).getAdapter());
    }

    private static void actionBarClick(GeneralActivity activity, int id) {
        // onActionBarButtonClick is given a plain view that carries the button's id.
        View button = new View(activity);
        button.setId(id);
        activity.onActionBarButtonClick(button);
    }

    private static Intent result(Activity activity) {
        // The result the screen set before finishing.
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void addedDreamReachesTheServerAndTheLists() {
        AddDreamActivity add = start(AddDreamActivity.class, null);
        add.findViewById(R.id.mood_pleasant_onoff).performClick();
        add.findViewById(R.id.emotions_fear_onoff).performClick();
        add.findViewById(R.id.emotions_addnew).performClick();
        Intent emotionIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        AddEmotionActivity emotion = start(AddEmotionActivity.class, emotionIntent);
        ((EditText) emotion.findViewById(R.id.new_emotion)).setText("awe");
        actionBarClick(emotion, R.id.btn_done);
        // Hands the emotion screen's result back to the add screen, as the system would.
        shadowOf(add).receiveResult(emotionIntent, AddDreamActivity.REQUEST_CODE_ADD_EMOTION, result(emotion));

        ((LinearLayout) add.findViewById(R.id.colors_row_first)).getChildAt(0).performClick();
        // Toggling the role stores it as "main".
        add.findViewById(R.id.toggle_role).performClick();
        add.findViewById(R.id.add_tag_big).performClick();
        Intent tagIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        AddTagActivity tags = start(AddTagActivity.class, tagIntent);
        // Suggestion 0 is the person tag.
        addTag(tags, "Bob", 0);
        actionBarClick(tags, R.id.btn_add);
        shadowOf(add).receiveResult(tagIntent, AddDreamActivity.REQUEST_CODE_ADD_TAG, result(tags));
        ((EditText) add.findViewById(R.id.description_title)).setText("Flying");
        ((EditText) add.findViewById(R.id.description_text)).setText("Over the town");
        // With the network up, the dream is sent to the server at once.
        actionBarClick(add, R.id.btn_add);
        idle();

        Dreams saved = mService.getDreamlist()[0];
        assertEquals("Flying", saved.getTitle());
        assertEquals("Over the town", saved.getDescription());
        assertEquals("good", saved.getMood());
        assertEquals("main", saved.getRole());
        assertEquals("fear, awe", saved.getEmotionsToStringFormat());
        // The colour of the first swatch in the first colour row.
        assertEquals("#E53935", saved.getColors()[0].getCode());
        assertEquals("Bob", saved.getPeople()[0]);
        View row = row(journalList(start(JournalActivity.class, null)), 0);
        assertEquals("A PLEASANT DREAM", text(row, R.id.mood));
    }

    /** Types the text and picks the suggestion (0 person, 1 generic). */
    private static void addTag(AddTagActivity tags, String text, int suggestion) {
        ((EditText) tags.findViewById(R.id.tag_input)).setText(text);
        ListView suggested = (ListView) tags.findViewById(R.id.tag_suggested);
        suggested.getAdapter().getView(suggestion, null, suggested).performClick();
    }

    @Test
    public void dreamAddedOfflineIsQueued() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the add goes to the upload queue.
        shadowOf(cm).setActiveNetworkInfo(null);
        AddDreamActivity add = start(AddDreamActivity.class, null);
        ((EditText) add.findViewById(R.id.description_title)).setText("Offline");
        actionBarClick(add, R.id.btn_add);

        Intent queued = shadowOf(add).getNextStartedService();
        assertEquals(UploadService.class.getName(), queued.getComponent().getClassName());
        // The queued intent carries the dream under "DREAM".
        assertEquals("Offline", ((Dreams) queued.getSerializableExtra("DREAM")).getTitle());
        assertEquals(add.getString(R.string.label_upload_dream_when_online),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString());
        // Nothing has reached the service's list yet.
        assertEquals(0, mService.getDreamlist().length);

        // A screen opened offline queues its dream too when the network is back by the tap.
        AddDreamActivity later = start(AddDreamActivity.class, null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        actionBarClick(later, R.id.btn_add);
        assertEquals(UploadService.class.getName(), shadowOf(later).getNextStartedService().getComponent().getClassName());

        // The queued dream's upload is no reply to a screen writing a dream online: its failure
        // (the server can't be reached) shows there no error.
        start(AddDreamActivity.class, null);
        // Makes the server unreachable for the queued upload alone.
        System.setProperty("lanvilia.api.url", "http://127.0.0.1:1/");
        // Runs the queued upload from the intent saved above.
        Robolectric.buildService(UploadService.class, queued).create().startCommand(0, 1);
        idle();
        // The latest dialog belongs to the screen just opened, and it shows no error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tagPickerDropsChipsByBackspaceAndSecondTap() {
        AddTagActivity tags = start(AddTagActivity.class, null);
        LinearLayout chips = (LinearLayout) tags.findViewById(R.id.tagnew_list);
        addTag(tags, "Bob", 0);
        addTag(tags, "sea", 1);
        addTag(tags, "moon", 1);
        // The third chip, the moon tag.
        TagView moon = (TagView) chips.getChildAt(2);
        // The first tap leaves the chip in place.
        moon.performClick();
        assertEquals(3, chips.getChildCount());
        moon.performClick();
        // A second tap on the same chip removes it.
        assertEquals(2, chips.getChildCount());

        TagEditText input = (TagEditText) tags.findViewById(R.id.tag_input);
        // Backspace on the input drops the last chip, the sea tag.
        input.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(1, chips.getChildCount());
        actionBarClick(tags, R.id.btn_add);
        Intent picked = result(tags);
        // Only the person tag comes back, under a key the test does not need to know.
        assertEquals(1, picked.getExtras().size());
        Tags bob = (Tags) picked.getExtras().get(picked.getExtras().keySet().iterator().next());
        assertEquals("person", bob.getType());
        assertEquals("Bob", bob.getData());
    }

    @Test
    public void calendarDaysIgnoreTheTimeAndMonthsMapToPages() {
        Calendar morning = new GregorianCalendar(2014, Calendar.MARCH, 3, 0, 5);
        Calendar night = new GregorianCalendar(2014, Calendar.MARCH, 3, 23, 55);
        // The same date at different times gives equal days.
        assertEquals(new CalendarActivity.Day(morning), new CalendarActivity.Day(night));
        assertNotEquals(new CalendarActivity.Day(morning), new CalendarActivity.Day(2014, 3, 4));
        assertEquals(new CalendarActivity.Day(2014, 3, 3), new CalendarActivity.Day(CalendarActivity.Day.dateToCalendar(
                CalendarActivity.Day.parseIsoTime("2014-03-03T23:30:00Z"))));
        // A date in any other format parses to null.
        assertEquals(null, CalendarActivity.Day.parseIsoTime("03/03/2014"));
        // The index counts 12 per year plus the zero-based month: March one year after the base
        // year gives 12 + 2 = 14.
        assertEquals(14, new CalendarActivity.Month(1971, 3).getIndex());
        assertEquals(new CalendarActivity.Month(2014, 12), CalendarActivity.Month.fromIndex(new CalendarActivity.Month(2014, 12).getIndex()));
        // 1212 months are 101 years of pages.
        assertEquals(1212, CalendarActivity.Month.MONTHS_COUNT);
    }
}
