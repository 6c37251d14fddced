/*
 * Robolectric tests that drive the sign-in, sign-up, settings, passcode and developer screens
 * against a server run by the StandInServer rule and reached through a DreamService bound in
 * setUp. Each test clicks and types through small helpers. Each helper drains the main looper
 * afterwards, so a click's service connection and posted results land before the next assertion.
 * Because AsyncTask work runs inline, a network call started by a click completes within that
 * click. Tests then check the screen started next, dialogs and toasts, values the screens stored
 * through DBmanager, alarms, and the user record the server returns.
 */
package com.lanvilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.lanvilia.android.activity.WelcomeActivity;
import com.lanvilia.db.DBmanager;
import com.lanvilia.facebook.FBLogin;
import com.lanvilia.twitter.TwitterLogin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/** The older version's router, sign-in, sign-up, settings, passcode gate and developer screen. */
@RunWith(RobolectricTestRunner.class)
public class OldAccountTest {

    /**
     * The rule supplies the server that the screens and me() talk to; me() builds its request from
     * mServer.get().baseUrl().
     */
    @Rule
    public final StandInServer mServer = new StandInServer(true);
    private Application mApp;
    /**
     * The service bound in setUp; tests sign in, read the token and log out through it directly,
     * apart from the bindings the screens make themselves.
     */
    private DreamService mService;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so a server call started by a click has
        // finished when the click returns; idle() then only has to deliver what it posted to the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        mService = StandInServer.bindDreamService(mApp);
    }

    /**
     * Runs every task queued on the paused main looper, including the connection a bindService
     * call posts, so the UI reflects the preceding start or click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible; the idle afterwards delivers
        // the service connection those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static <T extends Activity> T recreate(ActivityController<T> controller) {
        // Destroys and rebuilds the activity with its saved instance state, so the returned
        // instance shows only what survives through the bundle.
        controller.recreate();
        idle();
        return controller.get();
    }

    /** The class of the screen this one started last, or null. */
    private static String next(Activity activity) {
        // The shadow hands each started intent out once; a second call returns the following one
        // or null, so each test reads it once per expected start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View bar(GeneralActivity activity, int id) {
        // The Continue and Next buttons live in the action bar's custom view, not in the content
        // view, so they are looked up there.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static void type(Object root, int id, String text) {
        // Activity and Dialog each declare findViewById but share no type that does, so the root
        // is cast on its runtime class.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        ((EditText) view).setText(text);
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String db(String name) {
        // A new manager is opened and closed for each read, so the value is what the screens last
        // wrote to the database.
        DBmanager db = new DBmanager(mApp);
        db.openDatabase();
        String value = db.getDBValue(name);
        db.close();
        return value;
    }

    private void db(String name, String value) {
        DBmanager db = new DBmanager(mApp).openDatabase();
        db.setDBValue(name, value);
        db.close();
    }

    /** Opens a Facebook session for the token "fbtok", valid for an hour, as the SDK's login leaves it. */
    private void openFacebookSession() {
        // The expiry is 3600000 ms, one hour, after now, and the last refresh is now; with no
        // permissions and no callback the session opens and its token is cached by the SDK.
        Session.openActiveSessionWithAccessToken(mApp, AccessToken.createFromExistingAccessToken("fbtok",
                new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.WEB_VIEW, null), null);
    }

    private void signIn() {
        // Creates on the server the account whose e-mail and password the next call uses; the
        // assertion below depends on that account existing.
        StandInServer.signUpOnServer(mService);
        mService.downloadAuthToken("ann@example.org", "secret12");
        // Delivers the token download's result to the service before isLogged() is checked.
        idle();
        assertTrue(mService.isLogged());
    }

    @Test
    public void routerOpensTheDashboardWithAStoredTokenElseTheStartPage() {
        // With no token stored the router starts the welcome page; after signIn() has stored one,
        // it starts the dashboard.
        assertEquals(WelcomeActivity.class.getName(), next(start(MainActivity.class, null)));
        signIn();
        assertEquals(DashboardActivity.class.getName(), next(start(MainActivity.class, null)));
    }

    @Test
    public void signInWithEmailAndPassword() {
        StandInServer.signUpOnServer(mService);
        LoginActivity login = start(LoginActivity.class, null);
        // With both fields empty the screen answers with a toast and never contacts the server.
        click(login, R.id.btnSignIn);
        assertEquals("Missing or invalid login data", ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_email, "ann@example.org");
        type(login, R.id.login_password, "wrong-one");
        // A wrong password reaches the server, and the refusal comes back as a dialog's message
        // while the service stays signed out.
        click(login, R.id.btnSignIn);
        assertEquals("Invalid credentials inserted",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString());
        assertFalse(mService.isLogged());

        type(login, R.id.login_password, "secret12");
        click(login, R.id.btnSignIn);
        assertEquals(DashboardActivity.class.getName(), next(login));
        // The token is also persisted under DATABASE_TOKEN, where the router looks for it on the
        // next launch.
        assertEquals(mService.getAuthToken(), db(DBmanager.DATABASE_TOKEN));
        assertTrue(login.isFinishing());
    }

    @Test
    public void twitterSignInIsTriedOnceAndNotAgainOnTheNextResume() {
        // As the Twitter sign-in returns to it: a token that no account has linked, so the server refuses it.
        Intent twitter = new Intent(mApp, LoginActivity.class).putExtra("user_token", "tok").putExtra("user_secret", "sec");
        // Launched with the Twitter extras, onCreate and onResume attempt the sign-in, and the
        // idle delivers the refusal.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, twitter).setup();
        idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Invalid credentials inserted", ((TextView) error.findViewById(R.id.message_text)).getText().toString());
        error.dismiss();
        // A pause and resume runs onResume again; the assertion expects the dismissed dialog to
        // stay hidden, which is how a second attempt with the same extras would show.
        controller.pause().resume();
        idle();
        assertFalse("sign-in tried again", error.isShowing());
    }

    @Test
    public void facebookButtonAndSwitchRunToTheSdkLogin() {
        // With checking on, starting an activity the manifest does not declare throws, so the
        // SDK's login screen is shown to be declared.
        shadowOf(mApp).checkActivities(true);
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btnFacebook);
        // The button's intent is fed to FBLogin, which must in turn start the SDK's login
        // activity.
        assertEquals("com.facebook.LoginActivity", next(start(FBLogin.class, shadowOf(login).getNextStartedActivity())));
        signIn();
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.toggle_facebook);
        Intent link = shadowOf(settings).getNextStartedActivity();
        // From settings, the same screen is asked through this extra to add Facebook to the
        // signed-in account.
        assertTrue(link.hasExtra(FBLogin.EXTRA_ADD_FACEBOOK));
        assertEquals("com.facebook.LoginActivity", next(start(FBLogin.class, link)));

        // Left before its service connects, it releases the binding.
        int bound = shadowOf(mApp).getBoundServiceConnections().size();
        // Not idled, so the screen is destroyed before its connection arrives; the number of bound
        // connections must not grow.
        Robolectric.buildActivity(FBLogin.class).create().start().resume().pause().stop().destroy();
        assertEquals(bound, shadowOf(mApp).getBoundServiceConnections().size());
    }

    @Test
    public void screensLeftBeforeTheirServiceConnectsReleaseTheirReceiverAndBinding() {
        ShadowApplication app = shadowOf(mApp);
        // Taken after setUp, so only receivers a screen leaves registered change the count.
        int receivers = app.getRegisteredReceivers().size();
        for (Class<? extends Activity> screen : Arrays.asList(AlarmsListActivity.class, BeginANewActivity.class,
                DashboardActivity.class, DreamActivity.class, NewUserFirstActivity.class, NewUserSecondActivity.class,
                NewUserThirdActivity.class, JournalActivity.class, LoginActivity.class, AddDreamActivity.class)) {
            // Not idled: the connection posted by bindService is not delivered before the screen is left.
            Robolectric.buildActivity(screen).create().start().resume().pause().stop().destroy();
            assertEquals(screen.getSimpleName() + " receivers", receivers, app.getRegisteredReceivers().size());
            // As on Android, one unbind releases a connection bound twice (the sign-in screen binds again on resume).
            List<ServiceConnection> held = new ArrayList<>(app.getBoundServiceConnections());
            // The shadow lists bound and unbound connections separately; subtracting the unbound
            // ones leaves those still held.
            held.removeAll(app.getUnboundServiceConnections());
            assertEquals(screen.getSimpleName() + " bindings", 0, held.size());
        }
    }

    @Test
    public void facebookSessionFromTheCacheSignsInThroughTheService() {
        signIn();
        // Links the token "fbtok" to the signed-in account as its Facebook ID; after logout only
        // the cached session can sign back in.
        mService.postSocialID("fbtok", "facebook");
        idle();
        mService.logout();
        // The SDK keeps the open session's token in its cache, where FBLogin finds it.
        openFacebookSession();
        // Started with no extras, FBLogin finds the cached session's token, signs in through the
        // service and starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), next(start(FBLogin.class, null)));
        assertTrue(mService.isLogged());
        // The SDK's active session is static, so it is closed and its cached token cleared to keep
        // it from reaching later tests.
        Session.getActiveSession().closeAndClearTokenInformation();
    }

    @Test
    public void signUpInThreeStepsReachesTheServer() throws Exception {
        BeginANewActivity begin = start(BeginANewActivity.class, null);
        bar(begin, R.id.btn_next).performClick();
        assertEquals(NewUserFirstActivity.class.getName(), next(begin));

        // A picture's result can come back to a recreated screen before its menu is built.
        Robolectric.buildActivity(NewUserFirstActivity.class).create().get().onActivityResult(1, Activity.RESULT_CANCELED, null);
        ActivityController<NewUserFirstActivity> firstScreen = Robolectric.buildActivity(NewUserFirstActivity.class).setup();
        idle();
        // With the name still empty, Continue is hidden.
        assertEquals(View.GONE, bar(firstScreen.get(), R.id.btn_next).getVisibility());
        type(firstScreen.get(), R.id.newuser_name, "Ann");
        // Recreated with the name typed (or, next, the e-mail and password), Continue stays shown.
        NewUserFirstActivity first = recreate(firstScreen);
        assertEquals(View.VISIBLE, bar(first, R.id.btn_next).getVisibility());
        bar(first, R.id.btn_next).performClick();
        Intent toSecond = shadowOf(first).getNextStartedActivity();
        // The name typed on the first step reaches the second as the "username" extra.
        assertEquals("Ann", toSecond.getStringExtra("username"));

        ActivityController<NewUserSecondActivity> secondScreen = Robolectric.buildActivity(NewUserSecondActivity.class, toSecond).setup();
        idle();
        type(secondScreen.get(), R.id.newuser_email, "ann@example.org");
        type(secondScreen.get(), R.id.newuser_password, "secret12");
        NewUserSecondActivity second = recreate(secondScreen);
        assertEquals(View.VISIBLE, bar(second, R.id.btn_next).getVisibility());
        bar(second, R.id.btn_next).performClick();
        // Continue on the second step signs the user up on the server; the idle delivers the reply
        // before the third step's intent and the signed-in service are checked.
        idle();
        Intent toThird = shadowOf(second).getNextStartedActivity();
        assertEquals(NewUserThirdActivity.class.getName(), toThird.getComponent().getClassName());
        assertTrue(mService.isLogged());

        NewUserThirdActivity third = start(NewUserThirdActivity.class, toThird);
        // Choosing the girl switch is expected to send gender "female", which me() reads back from
        // the server.
        click(third, R.id.switch_girl);
        bar(third, R.id.btn_next).performClick();
        idle();
        assertEquals(DashboardActivity.class.getName(), next(third));
        assertTrue(me().contains("\"gender\":\"female\""));
    }

    /** The user as the server keeps it. */
    private String me() throws Exception {
        // Fetches v1/me with the service's token as a bearer token, so the check reads the
        // server's own record.
        URLConnection conn = new URL(mServer.get().baseUrl() + "v1/me").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + mService.getAuthToken());
        // The delimiter \A matches only at the start of input, so next() returns the whole
        // response body as one token.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void signUpAsksForAValidEmailAndAPasswordOfEightCharacters() {
        NewUserSecondActivity second = start(NewUserSecondActivity.class, null);
        type(second, R.id.newuser_email, "ann@example.org");
        // "secret1" has seven characters, one short of eight, so Continue stays hidden until
        // "secret12" is typed.
        type(second, R.id.newuser_password, "secret1");
        assertEquals(View.GONE, bar(second, R.id.btn_next).getVisibility());
        type(second, R.id.newuser_password, "secret12");
        assertEquals(View.VISIBLE, bar(second, R.id.btn_next).getVisibility());
        // "ann@example" has no dot after the @, and Continue is hidden again.
        type(second, R.id.newuser_email, "ann@example");
        assertEquals(View.GONE, bar(second, R.id.btn_next).getVisibility());
    }

    @Test
    public void settingsReminderOnSetsTheAlarmAndOffCancelsIt() {
        signIn();
        SettingsActivity settings = start(SettingsActivity.class, null);
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Turning the reminder on schedules an alarm whose PendingIntent starts
        // ReminderReceiverActivity and stores a value other than "0".
        click(settings, R.id.toggle_dayremind);
        assertEquals(ReminderReceiverActivity.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertFalse("0".equals(db(DBmanager.DAILY_REMINDER)));
        // The second click turns it off: the alarm is cancelled and "0" is stored.
        click(settings, R.id.toggle_dayremind);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals("0", db(DBmanager.DAILY_REMINDER));
    }

    /** Types a passcode twice in the settings' passcode dialog. */
    private static void enterPasscodeTwice(String passcode) {
        // The dialog is fetched once, and both passes type into the same dialog and press OK on
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 2; i++) {
            type(dialog, R.id.inputPassword, passcode);
            dialog.findViewById(R.id.btnOk).performClick();
            idle();
        }
    }

    private static void enterPin(PasswordActivity gate, String pin) {
        // Each field takes one digit; substring(i, i + 1) picks the i-th character, so the pin
        // must have at least four.
        int[] fields = {R.id.pin_code_field_1, R.id.pin_code_field_2, R.id.pin_code_field_3, R.id.pin_code_field_4};
        for (int i = 0; i < 4; i++) {
            type(gate, fields[i], pin.substring(i, i + 1));
        }
    }

    @Test
    public void passcodeIsSetChangedAndAskedByTheGate() {
        signIn();
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.toggle_password);
        enterPasscodeTwice("1234");
        assertEquals("1234", db(DBmanager.APP_PASSWORD));
        // Changing the passcode goes through the same two-entry dialog and replaces the stored
        // value.
        click(settings, R.id.changepass_row);
        enterPasscodeTwice("5678");
        assertEquals("5678", db(DBmanager.APP_PASSWORD));
        // Cancel on changing it keeps it.
        click(settings, R.id.changepass_row);
        // Cancel closes the change dialog without storing anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        idle();
        assertEquals("5678", db(DBmanager.APP_PASSWORD));

        // The next old screen finishes itself and asks for the passcode.
        DebugActivity locked = start(DebugActivity.class, null);
        // With a passcode set, the screen finishes itself at once and starts the gate.
        assertTrue(locked.isFinishing());
        assertEquals(PasswordActivity.class.getName(), next(locked));
        PasswordActivity gate = start(PasswordActivity.class, null);
        // The replaced passcode 1234 is refused, so the gate stays open.
        enterPin(gate, "1234");
        assertFalse(gate.isFinishing());
        enterPin(gate, "5678");
        // The current passcode opens the app again through the router and stores "0" under
        // APP_ASKFORPASSWORD, so the next screen is not gated.
        assertEquals(MainActivity.class.getName(), next(gate));
        assertEquals("0", db(DBmanager.APP_ASKFORPASSWORD));
        assertFalse(start(DebugActivity.class, null).isFinishing());
    }

    @Test
    public void logoutGoesBackToTheStartPageWithTheReminderOff() {
        signIn();
        // As a Twitter sign-in leaves it: its login type and keys.
        db(DBmanager.DATABASE_LOGIN_TYPE, "twitter");
        SharedPreferences twitter = mApp.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Writes the Twitter token and secret into "MyPrefsFile", where logout is expected to
        // clear them.
        TwitterLogin.saveAuthInformation(twitter, "token", "secret");
        SettingsActivity settings = start(SettingsActivity.class, null);
        // The reminder is turned on first, so the null alarm below shows that logout cancelled it.
        click(settings, R.id.toggle_dayremind);
        click(settings, R.id.btn_logout);
        assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(WelcomeActivity.class.getName(), next(settings));
        assertFalse(mService.isLogged());
        // Logout leaves an empty string, not null, as the stored token.
        assertEquals("", db(DBmanager.DATABASE_TOKEN));
        assertTrue(twitter.getAll().isEmpty());
    }

    @Test
    public void logoutOfAFacebookSignInClearsItsSession() {
        signIn();
        db(DBmanager.DATABASE_LOGIN_TYPE, "facebook");
        // As the sign-in leaves it: the SDK keeps the session's token in its cache.
        openFacebookSession();
        click(start(SettingsActivity.class, null), R.id.btn_logout);
        // Returns null when the SDK holds no cached token; a non-null session is closed before the
        // assertion so a failure leaves nothing open for later tests.
        Session cached = Session.openActiveSessionFromCache(mApp);
        if (cached != null)
            cached.closeAndClearTokenInformation();
        assertNull(cached);
    }

    @Test
    public void developerScreenButtonsOpenTheirScreens() {
        DebugActivity signedOut = start(DebugActivity.class, null);
        // Signed out, the developer screen hides its Settings button.
        assertEquals(View.GONE, signedOut.findViewById(R.id.btnSettings).getVisibility());
        signIn();
        DebugActivity debug = start(DebugActivity.class, null);
        int[] buttons = {R.id.btnStart, R.id.btnAddDream, R.id.btnJournal, R.id.btnSettings, R.id.btnDashboard,
                R.id.btnAddAlarm, R.id.btnListAlarm, R.id.btnAlarm, R.id.btnGoodMorning};
        Class<?>[] screens = {WelcomeActivity.class, AddDreamActivity.class, JournalActivity.class, SettingsActivity.class,
                DashboardActivity.class, AlarmsAddActivity.class, AlarmsListActivity.class, AlarmPlayActivity.class,
                AlarmGoodMorningActivity.class};
        // Buttons and screens are paired by index, and next() takes each started intent, so every
        // click is checked on its own.
        for (int i = 0; i < buttons.length; i++) {
            click(debug, buttons[i]);
            assertEquals(screens[i].getName(), next(debug));
        }
    }

    @Test
    public void menuOfTheBaseScreenOpensTheChosenScreenInsteadOfThisOne() {
        signIn();
        SettingsActivity settings = start(SettingsActivity.class, null);
        // The menu key opens the base screen's popup list instead of an options menu.
        assertTrue(settings.pressMenuButton());
        idle();
        // The popup's fourth row: Alarms.
        ListView list = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        // Clicks position 3 with id 3, using the adapter's own view for that row as the clicked
        // view.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        idle();
        assertEquals(AlarmsListActivity.class.getName(), next(settings));
        // The base screen finishes itself after starting the chosen screen, so back does not
        // return to settings.
        assertTrue(settings.isFinishing());
    }
}
