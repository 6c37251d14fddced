/*
 * Drives the main screen, dream entry, journal paging, dream detail actions and statistics under
 * Robolectric as a newly registered user, with native graphics on a fixed 360x640dp xhdpi screen
 * so that rows lay out and pixels are real. setUp registers a unique user with a red PNG avatar
 * through IQIController, waits until that user is current and builds MainActivity; tearDown takes
 * it through to destroy. The helpers read the ListFragment in R.id.container, scroll to rows,
 * press dialog buttons and flatten the texts of a view. post() adds a dream through the controller
 * and waits until the server holds it, and stored() reads the server's records for the current
 * user.
 */
package com.lanvilia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonArray;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.adapters.DreamDetailAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.fragments.*;
import com.lanvilia.android.model.*;
import com.lanvilia.android.util.Settings;
import com.lanvilia.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** Main screen, statistics, journal and dreams (N8-N15) as a new user, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DreamJobsTest {

    @Rule
    public final StandInServer mServer = new StandInServer();
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * The navigation drawer: row 0 is the user header and rows 1 to 6 open the screens listed in
     * drawerShowsUserAndOpensEachScreen.
     */
    private ListView mDrawer;

    @Before
    public void setUp() throws Exception {
        Bitmap avatar = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        IQIUser user = new IQIUser();
        user.first_name = "Ada";
        // The email carries System.nanoTime, so each registration is a different account; the
        // username is the same string.
        user.email = user.username = "ada" + System.nanoTime() + "@example.org";
        user.password = "password1";
        user.profile.profile_picture = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        IQIController.getInstance().registerUser(user);
        // Registration is asynchronous; the test continues only once the current user has this
        // email.
        waitFor(() -> IQIUser.getCurrent() != null && user.email.equals(IQIUser.getCurrent().email));
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mDrawer = (ListView) mActivity.findViewById(R.id.left_drawer);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /**
     * Up to 200 rounds of idling and 50 ms sleep, about 10 s. A last idle lets work started by the
     * final state run before the condition is asserted.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.call());
    }

    private ListFragment top() {
        // The cast fails if the fragment on top is not a ListFragment.
        return (ListFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    private void waitForTop(Class<?> type, int rows) throws Exception {
        // Both the screen type and its adapter's row count must match, so a screen still loading
        // does not pass.
        waitFor(() -> type.isInstance(top()) && top().getListAdapter().getCount() == rows);
    }

    /** Scrolls the list of the screen on top to a row and returns its view. */
    private View row(int position) {
        ListView list = top().getListView();
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        // The visible child index is the position minus the first visible position, because the
        // list only keeps on-screen rows as children.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void click(int position, int id) {
        // No idle here: callers idle or wait afterwards.
        row(position).findViewById(id).performClick();
    }

    /** Presses the positive button of the dialog on top. */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void open(int drawerRow) {
        // Passes the row's view, with position and id both equal to the row index, as a real tap
        // would.
        mDrawer.performItemClick(mDrawer.getChildAt(drawerRow), drawerRow, drawerRow);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by "|", for
     * example "Tracked dreams|3|"; views that are neither text nor groups add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private List<ApiServer.Dream> stored() {
        // Index 0 is the latest stored dream: viewShareEditAndDeleteDreams takes index 1 for the
        // earlier of two posts.
        return mServer.get().dreamsOf(mServer.get().userByEmail(IQIUser.getCurrent().email));
    }

    /**
     * Fills every field the save checks require: narration "About <title>", the given mood and
     * emotion, colour 20 of allColors and the word SEA, which statistics later show.
     */
    private static IQIDream dream(String title, IQIMood mood, IQIEmotion emotion, boolean main, IQIDreamType... types) {
        IQIDream dream = new IQIDream();
        dream.title = title;
        dream.narration = "About " + title;
        dream.mood = mood;
        dream.is_main_character = main;
        for (IQIDreamType type : types) dream.types.add(type);
        dream.emotions.add(emotion);
        dream.colours.add(IQIColor.allColors.get(20));
        dream.things.add(new IQIWord("SEA"));
        return dream;
    }

    private void post(String title, IQIMood mood, IQIEmotion emotion, boolean main, IQIDreamType... types) throws Exception {
        // The expected count is taken before posting, so the wait ends only when this dream has
        // arrived.
        int count = stored().size() + 1;
        IQIController.getInstance().postDream(dream(title, mood, emotion, main, types));
        waitFor(() -> stored().size() == count);
    }

    @Test
    public void drawerShowsUserAndOpensEachScreen() throws Exception {
        // The statistics screen is the first screen shown after sign-in.
        assertTrue(top() instanceof AnalyzeFragment);
        ImageView avatar = (ImageView) mDrawer.getChildAt(0).findViewById(R.id.menu_icon);
        assertEquals("Ada", ((TextView) mDrawer.getChildAt(0).findViewById(R.id.menu_title)).getText().toString());
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The avatar loads asynchronously; each poll advances the looper 300 ms, draws the
        // drawable at 300 by 300 and checks that the centre is red.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            avatar.getDrawable().setBounds(0, 0, 300, 300);
            avatar.getDrawable().draw(new Canvas(drawn));
            return drawn.getPixel(150, 150) == Color.RED;
        });
        Class<?>[] screens = {DreamDetailFragment.class, JournalFragment.class, AnalyzeFragment.class,
                AlarmsFragment.class, InfoFragment.class, SettingsFragment.class};
        // String.valueOf turns a null title into "null", which is what the statistics screen is
        // expected to show.
        String[] titles = {"Dream", "Journal", "null", "Alarms", "About", "Settings"};
        for (int i = 0; i < 6; i++) {
            open(i + 1);
            assertTrue(screens[i].isInstance(mActivity.getFragmentManager().findFragmentById(R.id.container)));
            assertEquals(titles[i], String.valueOf(mActivity.getActionBar().getTitle()));
        }
    }

    @Test
    public void addDreamPostsItRearmsReminderAndReloadsStatistics() throws Exception {
        // The reminder is on with a date at the epoch, so saving a dream must push the reminder
        // date into the future.
        Settings.setReminderEnabled(true);
        Settings.setReminderDate(new java.util.Date(0));
        open(1);
        click(0, R.id.dream_calendar_icon);
        ShadowLooper.idleMainLooper();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 0, 2);
        positive();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 5);
        positive();
        click(2, R.id.unpleasant);
        click(3, R.id.nightmare);
        ((ViewGroup) row(4).findViewById(R.id.emotions_grid)).getChildAt(0).performClick();
        ((ViewGroup) row(5).findViewById(R.id.row_colors_container)).getChildAt(3).performClick();
        ((Switch) row(6).findViewById(R.id.role_main_character)).setChecked(true);
        ((Switch) row(10).findViewById(R.id.privacy)).setChecked(false);
        ViewGroup things = (ViewGroup) row(7).findViewById(R.id.row_words_container);
        // The last child of the words row adds a word; its dialog's view is a TextView that takes
        // the text.
        things.getChildAt(things.getChildCount() - 1).performClick();
        ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("sea");
        positive();
        ((TextView) row(1).findViewById(R.id.dream_edit_title)).setText("Falling");
        ((TextView) row(1).findViewById(R.id.dream_edit_narration)).setText("I fell from a tower");
        click(11, R.id.save_dream_button);
        // Saving returns to the statistics screen with its 10 rows.
        waitForTop(AnalyzeFragment.class, 10);
        String json = stored().get(0).json.toString();
        // Each fragment must appear in the JSON the server stored for the dream.
        for (String part : new String[] {"\"title\":\"Falling\"", "UNPLEASANT", "NIGHTMARE", "FEAR", "7d3235", "SEA", "\"is_main_character\":true", "\"is_private\":false", "2024-01-02T07:05"}) {
            assertTrue(json, json.contains(part));
        }
        assertTrue(Settings.getReminderDate().getTime() > System.currentTimeMillis());
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(texts(row(0)).contains("Tracked dreams|1|"));
        // Switched off again so the reminder does not carry into later tests.
        Settings.setReminderEnabled(false);
    }

    @Test
    public void dreamChecksRunInOrderAndPostNothing() throws Exception {
        open(1);
        DreamDetailFragment detail = (DreamDetailFragment) top();
        IQIDream dream = new IQIDream();
        int[] messages = {R.string.alert_mood, R.string.alert_emotion, R.string.alert_colors, R.string.alert_title, R.string.alert_narration};
        for (int message : messages) {
            // Called directly with an empty dream: each call must show the alert for the first
            // missing field. The loop then fills that field, so the alerts come in the order mood,
            // emotion, colours, title, narration. Dream types are never required.
            detail.onSaveDream(dream);
            ShadowLooper.idleMainLooper();
            assertEquals(mActivity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            if (message == R.string.alert_mood) dream.mood = IQIMood.neutral;
            if (message == R.string.alert_emotion) dream.emotions.add(IQIEmotion.joy);
            if (message == R.string.alert_colors) dream.colours.add(IQIColor.allColors.get(0));
            if (message == R.string.alert_title) dream.title = "Title";
        }
        assertTrue(dream.types.isEmpty());
        // Gives any request time to arrive before checking that the server stored nothing.
        Thread.sleep(300);
        assertTrue(stored().isEmpty());
        // The edit rows write into the dream set last.
        ((DreamDetailAdapter) detail.getListAdapter()).setDream(dream);
        ((TextView) row(1).findViewById(R.id.dream_edit_title)).setText("Renamed");
        // The title row writes straight into the dream that was set last on the adapter.
        assertEquals("Renamed", dream.title);
    }

    @Test
    public void journalShowsEmptyViewThenPagesAndSimilarDreams() throws Exception {
        open(2);
        // Before any dream, the journal shows its empty view.
        waitFor(() -> top().getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertTrue(texts(top().getView().findViewById(R.id.empty_view)).contains("No dreams yet"));
        shadowOf(mActivity).clickMenuItem(R.id.action_add_dream);
        ((DreamDetailFragment) top()).onSaveDream(dream("First", IQIMood.pleasant, IQIEmotion.joy, false));
        waitForTop(JournalFragment.class, 1);
        // 15 more posts make 16 in all; the journal's first page holds 15 of them.
        for (int i = 0; i < 15; i++) post("D" + i, IQIMood.neutral, IQIEmotion.joy, false);
        open(2);
        waitForTop(JournalFragment.class, 15);
        JsonArray oldest = new JsonArray();
        // With the newest first, index 15 is the oldest dream, the only one on page 2.
        oldest.add(stored().get(15).json);
        AtomicInteger asked = new AtomicInteger();
        // Replaces the server's dream-list handler: the first call is held for 500 ms and every
        // call returns only the oldest dream.
        mServer.get().register("GET", "dreams/", ex -> { // page 2; the first answer comes late
            if (asked.incrementAndGet() == 1) LockSupport.parkNanos(500_000_000L);
            ex.send(200, oldest);
        });
        // Scrolling to the last row asks for page 2.
        row(14);
        click(0, R.id.arrow_detail); // the journal is covered before page 2 comes
        // The late answer arrives while the detail screen covers the journal; after going back,
        // the list must still hold 15 rows.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        mActivity.onBackPressed();
        waitForTop(JournalFragment.class, 15);
        // Scrolling again asks for page 2 once more, and this time the answer is added, giving 16
        // rows.
        row(14);
        waitForTop(JournalFragment.class, 16);
        click(0, R.id.arrow_detail);
        click(11, R.id.similar_dreams_button);
        waitForTop(JournalFragment.class, 15);
        // Position 15 lies past the adapter's 15 rows, and its first child must be hidden.
        assertEquals(View.GONE, ((ViewGroup) row(15)).getChildAt(0).getVisibility());
        mActivity.onBackPressed();
        // Two presses of back go through the similar dreams list and the detail screen to the
        // paged journal.
        mActivity.onBackPressed();
        waitForTop(JournalFragment.class, 16);
    }

    @Test
    public void viewShareEditAndDeleteDreams() throws Exception {
        post("Lake", IQIMood.pleasant, IQIEmotion.surprise, true, IQIDreamType.recurrent, IQIDreamType.lucidDream);
        post("River", IQIMood.neutral, IQIEmotion.surprise, false);
        // The earlier of the two posts is at index 1, so this is Lake's server id.
        long lake = stored().get(1).id;
        open(2);
        waitForTop(JournalFragment.class, 2);
        click(1, R.id.arrow_detail);
        assertTrue(texts(row(1)).contains("Lake|About Lake|"));
        assertTrue(row(3).findViewById(R.id.recurrent).isSelected());
        assertTrue(row(3).findViewById(R.id.lucid_dream).isSelected());
        assertNotNull(((ImageView) row(4).findViewById(R.id.emotion_icon)).getDrawable());
        click(11, R.id.share_dream_button);
        // Sharing starts a chooser whose EXTRA_INTENT carries the share text, a link ending in the
        // dream's id.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://web.service.example/dreams/" + lake, share.getStringExtra(Intent.EXTRA_TEXT));
        click(11, R.id.similar_dreams_button);
        // Only one other dream is similar to Lake, so the similar list has one row, and that dream
        // is the one edited below.
        waitForTop(JournalFragment.class, 1);
        click(0, R.id.arrow_detail);
        click(11, R.id.edit_dream_button);
        ((TextView) row(1).findViewById(R.id.dream_edit_title)).setText("Stream");
        click(11, R.id.save_dream_button);
        // The edit reaches the server before the list shows the new title.
        waitFor(() -> stored().get(0).json.get("title").getAsString().equals("Stream"));
        waitForTop(JournalFragment.class, 1);
        assertTrue(texts(row(0)).contains("Stream|"));
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        waitForTop(JournalFragment.class, 2);
        click(1, R.id.arrow_detail);
        click(11, R.id.edit_dream_button);
        // Delete is offered in edit mode and must be confirmed; afterwards the server and the
        // journal each hold one dream, not Lake.
        click(11, R.id.delete_dream_button);
        positive();
        waitForTop(JournalFragment.class, 1);
        assertEquals(1, stored().size());
        assertFalse(texts(row(0)).contains("Lake"));
    }

    @Test
    public void statisticsRowsComeFromTheDreams() throws Exception {
        post("One", IQIMood.pleasant, IQIEmotion.joy, true);
        post("Two", IQIMood.pleasant, IQIEmotion.fear, false, IQIDreamType.nightmare);
        post("Three", IQIMood.unpleasant, IQIEmotion.fear, false, IQIDreamType.nightmare);
        open(3);
        waitForTop(AnalyzeFragment.class, 10);
        assertTrue(texts(row(0)).startsWith("Tracked dreams|3|"));
        // FEAR, in two dreams, comes before JOY, in one.
        assertTrue(texts(row(5)).contains("Emotions|FEAR|JOY|"));
        assertTrue(texts(row(6)).contains("SEA"));
        // One of three dreams has the user as main character: 1/3 shows as 33% and 2/3 as 67%.
        assertTrue(texts(row(9)).contains("33% main character|67% not the main character|"));
    }
}
