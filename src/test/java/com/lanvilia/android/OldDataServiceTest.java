/*
 * Exercises DreamService and UploadService with their AsyncTasks run inline and a StandInServer
 * rule serving the API. Each outcome is read from the "LanviLia" broadcasts the service sends. A
 * test usually signs in through signIn and acts on mService, then calls result to flush the main
 * looper and take the last broadcast carrying the expected extra. A second DreamService from
 * startService shows what was persisted to the database. UploadService tests fake connectivity
 * with network, make its binding to DreamService resolve to mService, and feed it dream intents
 * built by toUpload, while the last tests check DBmanager and the gson classes on their own.
 */
package com.lanvilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanvilia.db.DBmanager;
import com.lanvilia.gson.Colors;
import com.lanvilia.gson.DashboardBodyPresenceData;
import com.lanvilia.gson.DashboardWeirdnessData;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.Emotions;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.Tags;
import com.lanvilia.gson.UserInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/** The older version's data layer: DreamService and UploadService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OldDataServiceTest {

    /**
     * mServer.get().baseUrl() is the address the tests switch lanvilia.api.url back to after
     * pointing it at a closed port.
     */
    @Rule
    public final StandInServer mServer = new StandInServer(true);
    private Application mApp;
    private DreamService mService;
    /**
     * Every broadcast with the "LanviLia" action, in the order it arrived; result() reads the list
     * and clears it.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // The service's AsyncTasks run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        // Registered before the service is created, so broadcasts from its first load are caught
        // too.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, new IntentFilter("LanviLia"));
        mService = startService();
    }

    /** A DreamService as the old screens get it: created, then bound (which loads the database). */
    private DreamService startService() {
        DreamService service = Robolectric.buildService(DreamService.class).create().get();
        service.onBind(new Intent(mApp, DreamService.class));
        return service;
    }

    /** The last broadcast carrying this extra; the broadcasts seen so far are then forgotten. */
    private Intent result(String extra) {
        // Flushes pending deliveries first, because registered receivers get their broadcasts
        // through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Searches from the end, so the newest matching broadcast wins when an action ran more
        // than once.
        for (int i = mBroadcasts.size() - 1; i >= 0; i--) {
            if (mBroadcasts.get(i).hasExtra(extra)) {
                Intent intent = mBroadcasts.get(i);
                // Clears everything, earlier unmatched broadcasts included, so a later call cannot
                // pick up a stale result.
                mBroadcasts.clear();
                return intent;
            }
        }
        // A missing broadcast fails the test instead of returning null.
        throw new AssertionError("no broadcast with " + extra);
    }

    private void signIn() {
        UserInfo user = new UserInfo();
        user.setEmail("ann@example.org");
        user.setPassword("secret12");
        user.setUsername("Ann");
        // The account must exist on the server before a token can be downloaded for it.
        mService.addNewUser(user);
        assertTrue(result("new_user_added").getBooleanExtra("new_user_added", false));
        mService.downloadAuthToken("ann@example.org", "secret12");
        assertTrue(result("new_authtoken_downloaded").getBooleanExtra("new_authtoken_downloaded", false));
        // As LoginActivity does next.
        mService.updateAllData(true, true, true, true);
        assertTrue(result("all_data_updated").getBooleanExtra("all_data_updated", false));
    }

    /**
     * Every dream built here has one emotion, the same single colour and one generic tag, so
     * similarity and colour counts depend only on the arguments.
     */
    private static Dreams dream(String date, String mood, String emotion, String generic) {
        Dreams dream = new Dreams();
        dream.setDreamDate(date);
        dream.setMood(mood);
        dream.setTitle("At the " + generic);
        dream.addEmotion(new Emotions(emotion, true));
        dream.addColor(new Colors("#3366CC"));
        dream.addTag(new Tags().setType("generic").setData(generic));
        return dream;
    }

    private Dreams addDream(Dreams dream) {
        mService.addNewDream(dream);
        assertTrue(result("new_dream_added").getBooleanExtra("new_dream_added", false));
        // The just-added dream is read from index 0, which relies on the service listing the
        // newest addition first.
        return mService.getDreamlist()[0];
    }

    @Test
    public void signInStoresTheTokenForTheNextStart() {
        signIn();
        assertTrue(mService.isLogged());
        DreamService restarted = startService();
        assertTrue(restarted.isLogged());
        // The restarted service holds the same token, so the token came from the database and not
        // from memory.
        assertEquals(mService.getAuthToken(), restarted.getAuthToken());
        // The next save keeps how the user signed in.
        restarted.saveAllOnDB();
        // openDatabase returns the manager itself, which lets the read be chained.
        assertEquals("native", new DBmanager(mApp).openDatabase().getDBValue(DBmanager.DATABASE_LOGIN_TYPE));
    }

    @Test
    public void wrongPasswordGivesTheReadableError() {
        signIn();
        mService.logout();
        mService.downloadAuthToken("ann@example.org", "wrong");
        Intent intent = result("new_authtoken_downloaded");
        // The default is true, so a missing extra fails the check instead of passing it.
        assertFalse(intent.getBooleanExtra("new_authtoken_downloaded", true));
        assertEquals("Invalid credentials inserted", intent.getStringExtra("new_authtoken_downloaded_error_message"));
        assertFalse(mService.isLogged());
    }

    @Test
    public void fullRefreshFillsEverythingAndStoresIt() {
        signIn();
        addDream(dream("2014-03-03T08:00:00Z", "pleasant", "joy", "sea"));
        addDream(dream("2014-03-10T08:00:00Z", "unpleasant", "fear", "forest"));
        mService.updateAllData(true, true, true, true);
        assertTrue(result("all_data_updated").getBooleanExtra("all_data_updated", false));
        DreamService restarted = startService();
        // Both dreams have the same colour, so the first colour entry counts 2; the one unpleasant
        // dream is counted as one "bad" mood.
        assertEquals(2, restarted.getDashboard().getDreamsCount());
        assertEquals(1, restarted.getDashboard().getDreamsMoods().getData().getBad());
        assertEquals(2, restarted.getDashboard().getDreamsColors().getData()[0].getCount());
        assertEquals(2, restarted.getDashboardStats().getTotalDreams());
        // Both dreams fall on the same weekday, which the stats report as MON.
        assertEquals("MON", restarted.getDashboardStats().getTotalDreamiestWeekDay());
        assertEquals(2, restarted.getDreamlist().length);
        // The two different generic tags give two tag entries.
        assertEquals(2, restarted.getTagslist().length);
        assertEquals("Ann", restarted.getUserInfo().getUsername());
    }

    @Test
    public void dreamiestSundayGetsItsDayCode() {
        signIn();
        addDream(dream("2014-03-02T08:00:00Z", "pleasant", "joy", "sea"));
        mService.updateAllData(true, true, true, true);
        assertTrue(result("all_data_updated").getBooleanExtra("all_data_updated", false));
        // The single dream falls on a Sunday, so the dreamiest day code is SUN.
        assertEquals("SUN", mService.getDashboardStats().getTotalDreamiestWeekDay());
    }

    @Test
    public void addedDreamReachesListAndDashboard() {
        signIn();
        Dreams added = addDream(dream("2014-03-03T08:00:00Z", "pleasant", "joy", "sea"));
        assertEquals("At the sea", added.getTitle());
        // The mood sent as "pleasant" comes back as "good" and is counted under good on the
        // dashboard.
        assertEquals("good", added.getMood());
        assertEquals(1, mService.getDashboard().getDreamsMoods().getData().getGood());
        assertEquals("joy", mService.getDashboard().getDreamsEmotions().getData()[0].getName());
    }

    @Test
    public void deletedDreamLeavesListAndDashboard() {
        signIn();
        Dreams added = addDream(dream("2014-03-03T08:00:00Z", "neutral", "joy", "sea"));
        // Deletes by the id the server gave the dream.
        mService.deleteDream(added.getID());
        assertTrue(result("dream_deleted").getBooleanExtra("dream_deleted", false));
        assertEquals(0, mService.getDreamlist().length);
        assertEquals(0, mService.getDashboard().getDreamsCount());
    }

    @Test
    public void similarDreamsShareSomething() {
        signIn();
        Dreams sea = addDream(dream("2014-03-01T08:00:00Z", "pleasant", "joy", "sea"));
        Dreams forest = addDream(dream("2014-03-02T08:00:00Z", "neutral", "fear", "forest"));
        Dreams other = dream("2014-03-03T08:00:00Z", "neutral", "joy", "sea");
        // With no colours, this dream cannot match on colour; it shares only the joy emotion and
        // the sea tag with the first dream.
        other.setColors(new Colors[0]);
        other = addDream(other);
        mService.downloadSimilarDreamlist(sea.getID());
        // The broadcast names the dream whose similar list arrived.
        assertEquals(sea.getID(), result("similar_dreamlist_downloaded").getStringExtra("similar_dreamlist_downloaded_id_dream"));
        Dreams[] similar = mService.getSimilarDreamlist();
        // Expected order: first the colourless dream, which shares the emotion and the tag, then
        // the forest dream, which shares only the colour.
        assertEquals(2, similar.length);
        assertEquals(other.getID(), similar[0].getID());
        assertEquals(forest.getID(), similar[1].getID());
        mService.logout();
        // Logging out also empties the similar list.
        assertEquals(0, mService.getSimilarDreamlist().length);
    }

    @Test
    public void logoutForgetsTheFacebookFriends() {
        signIn();
        // The columns are the ones FacebookFriends reads from a database cursor.
        MatrixCursor row = new MatrixCursor(new String[] {"id", "facebook_id", "name", "picture", "type"});
        row.addRow(new Object[] {1, "fb1", "Bob", "", "friend"});
        // A new cursor sits before its first row, so it must be moved onto the row before the
        // constructor reads it.
        row.moveToFirst();
        DBmanager db = new DBmanager(mApp);
        db.openDatabase();
        db.saveFriendsList(new FacebookFriends[] {new FacebookFriends(row)});
        db.close();
        // A new service loads the friends from the database when it is bound.
        DreamService service = startService();
        assertEquals(1, service.getFacebookFriends().length);
        service.logout();
        assertEquals(0, service.getFacebookFriends().length);
        // Logout removed the friends from the database as well as from the service.
        db.openDatabase();
        assertEquals(0, db.getListFacebookFiends().length);
        db.close();
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi that is available, and connected or disconnected as the flag says.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** UploadService, when it binds DreamService, gets mService. */
    private void bindToService() {
        // From now on, any bindService to DreamService yields mService's binder, so UploadService
        // works on the same service the test inspects.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, DreamService.class),
                mService.onBind(new Intent(mApp, DreamService.class)));
    }

    /** The intent that AddDreamActivity sends to UploadService for this dream. */
    private Intent toUpload(String generic) {
        // Cleared, so getNextStartedService returns only the intent started by this call.
        shadowOf(mApp).clearStartedServices();
        // uploadDreamWhenConnected only starts UploadService with the dream; the test delivers
        // that intent itself.
        UploadService.uploadDreamWhenConnected(mApp, dream("2014-03-03T08:00:00Z", "neutral", "joy", generic));
        return shadowOf(mApp).getNextStartedService();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (Dreams dream : mService.getDreamlist())
            titles.add(dream.getTitle());
        // Sorted, because upload order is not what these tests check; a title listed twice would
        // mean a duplicate upload.
        java.util.Collections.sort(titles);
        return titles;
    }

    @Test
    public void dreamsQueuedAroundAnUploadAreEachSentOnce() {
        signIn();
        network(false);
        bindToService();
        // Created and started while offline with the first dream, so that dream waits in the
        // queue.
        UploadService upload = Robolectric.buildService(UploadService.class, toUpload("forest")).create().startCommand(0, 1).get();
        // A second dream is queued offline through another start command.
        upload.onStartCommand(toUpload("hill"), 0, 2);
        // The connectivity broadcast and a start command both see the connection before the binding completes
        // (before Android 9 a second registration of the receiver took each broadcast twice).
        network(true);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A start command with no dream arrives once the connection is back, alongside the
        // connectivity broadcast.
        upload.onStartCommand(null, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the two queued dreams was sent exactly once.
        assertEquals(java.util.Arrays.asList("At the forest", "At the hill"), titles());

        // One dream is sent, and the next is queued offline before the first is through.
        upload.onStartCommand(toUpload("lake"), 0, 4);
        // Goes offline right after the lake dream's start, before its upload is through; the sea
        // dream is then queued offline.
        network(false);
        upload.onStartCommand(toUpload("sea"), 0, 5);
        network(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("At the forest", "At the hill", "At the lake", "At the sea"), titles());

        // A connection event while a dream is uploading starts no second upload of it.
        upload.onStartCommand(toUpload("moon"), 0, 6);
        // A start command with no dream lands while the moon upload may still be running.
        upload.onStartCommand(null, 0, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("At the forest", "At the hill", "At the lake", "At the moon", "At the sea"), titles());
    }

    @Test
    public void queuedDreamWaitingAfterAFailedUploadIsNotTakenForAnAddOfTheAddScreen() {
        signIn();
        network(false);
        bindToService();
        UploadService upload = Robolectric.buildService(UploadService.class, toUpload("forest")).create().startCommand(0, 1).get();
        // The server can't be reached for the queued dream's upload, but can for the add screen's add.
        System.setProperty("lanvilia.api.url", "http://127.0.0.1:1/");
        network(true);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The queued dream's failed upload is reported as new_dream_added false.
        assertFalse(result("new_dream_added").getBooleanExtra("new_dream_added", true));
        System.setProperty("lanvilia.api.url", mServer.get().baseUrl());
        // The add screen's own add must come back true, not be answered by the earlier failure;
        // addDream asserts this.
        addDream(dream("2014-03-04T08:00:00Z", "neutral", "joy", "sea"));

        // The retry sends the queued dream now that the server can be reached.
        upload.onStartCommand(null, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The forest and sea dreams each appear exactly once.
        assertEquals(java.util.Arrays.asList("At the forest", "At the sea"), titles());
    }

    @Test
    public void offlineDreamIsSentWhenTheConnectionComesBack() {
        signIn();
        // Stopped before any connection, the service releases only what it took.
        Robolectric.buildService(UploadService.class).create().destroy();
        network(false);
        bindToService();

        UploadService.uploadDreamWhenConnected(mApp, dream("2014-03-03T08:00:00Z", "pleasant", "joy", "sea"));
        Robolectric.buildService(UploadService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        // The offline dream waits in a file in the app's files directory until it is sent.
        assertTrue(new File(mApp.getFilesDir(), "dreams_to_upload").exists());
        assertEquals(0, mService.getDreamlist().length);

        network(true);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for the refresh that follows the upload.
        result("all_data_updated");
        // The queue file is gone once its dream has been sent.
        assertFalse(new File(mApp.getFilesDir(), "dreams_to_upload").exists());
        assertEquals(1, mService.getDreamlist().length);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 100 reports how many offline dreams were uploaded.
        assertEquals("1 dream written offline was uploaded",
                shadowOf(shadowOf(nm).getNotification(100)).getContentText().toString());
    }

    @Test
    public void databaseIsCopiedKeepsValuesAndCountsDreamsPerDay() throws Exception {
        // Removed first, so createDatabase has to make the file afresh.
        mApp.deleteDatabase("database.db");
        DBmanager db = new DBmanager(mApp);
        assertTrue(db.createDatabase());
        assertTrue(mApp.getDatabasePath("database.db").exists());
        db.openDatabase();
        db.setDBValue(DBmanager.DATABASE_TOKEN, "a");
        // Writing the same key twice keeps only the last value.
        db.setDBValue(DBmanager.DATABASE_TOKEN, "b");
        Calendar day = Calendar.getInstance();
        // Set to the late dream's date; the hour and minute stay at the current time.
        day.set(2014, Calendar.MARCH, 3);
        // The two dreams lie on either side of midnight, so only one of them belongs to the day
        // counted below.
        Dreams late = dream("2014-03-03T23:30:00Z", "neutral", "joy", "sea");
        Dreams early = dream("2014-03-04T00:10:00Z", "neutral", "joy", "sea");
        late.setID("1");
        early.setID("2");
        db.saveDreamsList(new Dreams[] {late, early});
        db.close();

        DBmanager reopened = new DBmanager(mApp).openDatabase();
        assertEquals("b", reopened.getDBValue(DBmanager.DATABASE_TOKEN));
        assertEquals(1, reopened.getDayDreamCount(day));
        assertEquals(2, reopened.getListDreams().length);
    }

    @Test
    public void dreamTagHelpersKeepEachKindOnce() {
        Dreams dream = new Dreams();
        Tags symbol = new Tags().setType("symbol").setData("Moon");
        assertTrue(dream.addTag(symbol));
        // A second symbol that differs only in case is refused.
        assertFalse(dream.addTag(new Tags().setType("symbol").setData("moon")));
        assertTrue(dream.addTag(new Tags().setType("person").setData("Bob")));
        assertTrue(dream.addTag(new Tags().setType("facebookFriend").setData("42")));
        // A "place" tag is refused, so the count stays at three.
        assertFalse(dream.addTag(new Tags().setType("place").setData("x")));
        assertEquals(3, dream.getTagsCount());
        // The friend tag, second in the list, comes back with the type "facebook-friend".
        assertEquals("facebook-friend", dream.getAllTagsList().get(1).getType());
        // Removal also ignores case.
        assertTrue(dream.removeTag(new Tags().setType("symbol").setData("MOON")));
        assertEquals(0, dream.getSymbols().length);

        dream.addEmotion(new Emotions("surprise", true));
        dream.addEmotion(new Emotions("disgust", false));
        dream.addEmotion(new Emotions("sadness", false));
        // The joined names are cut after 25 characters and end with "...".
        assertEquals("surprise, disgust, sadnes...", dream.getEmotionsToStringFormat());
        dream.setColors(new Colors[] {new Colors("#FF0000"), new Colors("#0000FF")});
        // Each channel is averaged with integer division: (255 + 0) / 2 = 127 for red and for
        // blue, and 0 for green.
        assertEquals(android.graphics.Color.rgb(127, 0, 127), dream.getAverageColor());
    }

    @Test
    public void dashboardPercentListsFindEveryKeyAlsoWhenPercentsTie() {
        // Counts of 1, 1 and 2 out of 4 give 25, 25 and 50 per cent. Two keys tie at 25, and each
        // must still be found.
        Map<String, Integer> presence = new Gson().fromJson("{in:1,out:1,else:2}", DashboardBodyPresenceData.class).getOrderedPercentList(4);
        assertEquals(Integer.valueOf(50), presence.get("else"));
        assertEquals(Integer.valueOf(25), presence.get("out"));
        // One out of two is 50 per cent for both keys.
        assertEquals(Integer.valueOf(50), new Gson().fromJson("{high:1,low:1}", DashboardWeirdnessData.class).getOrderedPercentList(2).get("low"));
    }
}
