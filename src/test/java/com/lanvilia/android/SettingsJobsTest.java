/*
 * Robolectric tests that drive the app's screens through Android shadows and check start-up
 * services, settings rows, the passcode app lock, logout, push registration and notifications, and
 * the about page. Most tests register a fresh user against the mServer rule through main(), open
 * the settings list from the drawer and click rows by child index. Passcode tests call
 * passcodeFromSettings before result, because the request intent it records is the one fed back to
 * MainActivity. Analytics checks read the GAv4 log lines that setUp makes ShadowLog keep, through
 * screenSent and waitFor.
 */
package com.lanvilia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belvadex.library.utils.ApplicationUtils;
import com.belvadex.library.utils.InstallationUtils;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.PasscodeActivity;
import com.lanvilia.android.activity.PasscodeActivity.PasscodeAppLock;
import com.lanvilia.android.activity.PasscodeActivity.PasscodeAppLockManager;
import com.lanvilia.android.activity.SleepModeActivity;
import com.lanvilia.android.activity.WelcomeActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.fragments.SettingsFragment;
import com.lanvilia.android.model.IQIAlarm;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.util.Settings;
import com.lanvilia.stubserver.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/** Start-up, settings, passcode lock, about page, push and analytics of the current app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // every settings row on screen
public class SettingsJobsTest {

    /**
     * Server rule whose ApiServer, reached through get(), holds what the app sent; the push test
     * reads its registered tokens by reflection.
     */
    @Rule
    public final StandInServer mServer = new StandInServer();
    /**
     * The Robolectric application, used for strings, preferences, system services and the
     * activities and services the app starts.
     */
    private Application mApp;
    /**
     * Request intent recorded by passcodeFromSettings and handed back by result, so it is only set
     * after passcodeFromSettings has run.
     */
    private Intent mPasscodeRequest;

    @Before
    public void setUp() throws Exception {
        // Without DEBUG being loggable for this tag, ShadowLog would not keep the hit lines that
        // screenSent searches.
        ShadowLog.setLoggable("GAv4", Log.DEBUG); // the GA library logs each hit it is asked to deliver
        mApp = RuntimeEnvironment.getApplication();
        IQIUser.remove(); // static state outlives a test in the same sandbox
        // Resets the stored theme to -1, the value the automatic-theme test expects to survive.
        Settings.setUserTheme(-1);
        // Clears any Facebook session a previous test left active.
        Session.setActiveSession(null);
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each round, so background
     * work has about ten seconds; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void screenSent(final String name) throws Exception {
        // The trailing comma after the name means only an exact screen name matches, so a hit for
        // a longer name that merely starts with it is not counted.
        waitFor(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("t=screenview")
                && l.msg.contains("cd=" + name + ",")));
    }

    /** A new account on the stand-in server, then the main screen. */
    private static ActivityController<MainActivity> main() throws Exception {
        // Registering goes through the controller and server, and the user's id is only nonzero
        // once the server has answered, which is what the wait below checks.
        IQIUser user = new IQIUser();
        user.first_name = "Ada";
        user.email = "ada@example.org";
        user.password = "password1";
        IQIController.getInstance().registerUser(user);
        waitFor(() -> IQIUser.getCurrent() != null && IQIUser.getCurrent().id != 0);
        // setup() runs create, start and resume; the looper is idled so posted work from start-up
        // finishes before the test continues.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Drawer position 6 opens the settings fragment; the returned list is looked up afterwards
     * because the fragment replaces the container's content.
     */
    private static ListView settings(ActivityController<MainActivity> c) {
        shadowOf((ListView) c.get().findViewById(R.id.left_drawer)).performItemClick(6);
        ShadowLooper.idleMainLooper();
        return (ListView) c.get().findViewById(android.R.id.list);
    }

    private PasscodeActivity passcodeFromSettings(ActivityController<MainActivity> c, ListView list) {
        // Row 4 of the settings list holds the passcode switch; the screen qualifier on the class
        // keeps every row laid out, so child indexes equal row positions.
        list.getChildAt(4).findViewById(R.id.passcode).performClick();
        mPasscodeRequest = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The PasscodeActivity is built from the very intent MainActivity asked to start, so it
        // sees the same extras.
        return Robolectric.buildActivity(PasscodeActivity.class, mPasscodeRequest).setup().get();
    }

    private void result(ActivityController<MainActivity> c, PasscodeActivity passcode) {
        // Passes the passcode screen's result code back to MainActivity as the answer to the
        // recorded request.
        shadowOf(c.get()).receiveResult(mPasscodeRequest, shadowOf(passcode).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Puts one character of code in each of the four PIN fields; code must have at least four
     * characters or substring throws.
     */
    private static void type(Activity passcode, String code) {
        int[] ids = {R.id.pin_code_field_1, R.id.pin_code_field_2, R.id.pin_code_field_3, R.id.pin_code_field_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) passcode.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
    }

    private static PasscodeAppLock lock() {
        return PasscodeAppLockManager.getInstance().getAppLock();
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The host runs no started service: the GCMIntentService that the GCM receiver asked for is run here. */
    private void runGcmService() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        // Builds the service with the started intent and calls onHandleIntent directly, which
        // handles the work synchronously on the test thread.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void startUpSetsUpTheServicesAndOpensTheLauncher() throws Exception {
        // Building the welcome activity alone is enough to trigger the start-up set-up checked
        // below.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Both crash reporting and analytics are opted out exactly when the build is a debug one.
        assertEquals(ApplicationUtils.isDEBUG(), Crittercism.getOptOutStatus());
        assertEquals(ApplicationUtils.isDEBUG(), GoogleAnalytics.getInstance(mApp).getAppOptOut());
        // assertSame works because TypefaceUtils caches loaded fonts, so the button must carry the
        // cached Lato-Light instance.
        assertSame(TypefaceUtils.load(mApp.getAssets(), "fonts/Lato-Light.ttf"),
                ((TextView) welcome.findViewById(R.id.signin_button)).getTypeface());
        // The app lock manager must already hold a lock after start-up, before any passcode is
        // set.
        assertNotNull(lock());
        screenSent("Welcome");
    }

    @Test
    public void settingsStoreTheThemeAndRecreateTheScreenInIt() throws Exception {
        ActivityController<MainActivity> c = main();
        ListView list = settings(c);
        screenSent("Settings");
        Switch day = (Switch) list.getChildAt(3).findViewById(R.id.theme_change);
        // The target is taken before clicking: day flips the switch, so the expected theme is the
        // opposite of its current state.
        boolean toDay = !day.isChecked();
        // Automatic theme is switched off first so that the day switch then decides the theme.
        list.getChildAt(3).findViewById(R.id.theme_auto_change).performClick();
        day.performClick();
        // Idling lets the activity recreate in the new theme before its attributes are read.
        ShadowLooper.idleMainLooper();
        assertEquals(toDay ? R.style.DayTheme : R.style.NightTheme, Settings.getUserTheme());
        TypedValue overflow = new TypedValue();
        c.get().getTheme().resolveAttribute(R.attr.overflowColor, overflow, true);
        // Checks the recreated activity's theme, not only the stored value: day resolves
        // overflowColor to brand and night to brand_light.
        assertEquals(c.get().getResources().getColor(toDay ? R.color.brand : R.color.brand_light), overflow.data);
        assertTrue(c.get().getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);

        // Facebook connect runs up to the SDK's login screen, which is left unanswered
        list = (ListView) c.get().findViewById(android.R.id.list);
        list.getChildAt(2).findViewById(R.id.facebook_connect).performClick();
        // The click only starts the SDK's login activity for a result; a cancel is fed back so the
        // flow ends without a login.
        Intent login = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        shadowOf(c.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void automaticThemeStaysAutomaticWhenItsRowIsBoundAgainAtNightfall() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // 20:30 local time when main() runs; setUp stored -1 for the theme.
            halfPast(20);
            ActivityController<MainActivity> c = main();
            settings(c);
            halfPast(21);
            ((SettingsFragment) c.get().getFragmentManager().findFragmentById(R.id.container)).onActivityResult(1, 0, null);
            ShadowLooper.idleMainLooper();
            assertEquals(-1, Settings.getUserTheme());
        } finally {
            // The default time zone is global to the JVM, so it is put back even if an assert
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Moves the wall clock, through the default time zone, to half past the hour h. */
    private static void halfPast(int h) {
        long day = 24 * 3600000L, now = System.currentTimeMillis();
        // The offset wraps into [-12 h, 12 h) so that local time becomes h:30; for h = 20 at 10:00
        // UTC: 73.8e6 - 36.0e6 + 86.4e6 + 43.2e6 = 167.4e6, mod 86.4e6 gives 81.0e6, minus 43.2e6
        // gives 37.8e6 ms, so +10:30 and local time 20:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (((h * 2 + 1) * 1800000L - now % day + day + day / 2) % day - day / 2), "wall"));
    }

    @Test
    public void passcodeIsEnabledAskedAfterTheBackgroundAndDisabled() throws Exception {
        ActivityController<MainActivity> c = main();
        ListView list = settings(c);
        PasscodeActivity enable = passcodeFromSettings(c, list);
        type(enable, "1234");
        // After four digits the screen asks for the code again rather than storing it.
        assertEquals(mApp.getString(R.string.passcode_re_enter_passcode),
                ((TextView) enable.findViewById(R.id.top_message)).getText().toString());
        type(enable, "1234");
        result(c, enable);
        assertTrue(lock().isPasswordLocked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String stored = prefs.getString("passcode_app_lock", null);
        lock().setPassword("1234");
        // Two stores of the same code give different strings, which a fixed salt and a reversible
        // cipher would not.
        assertNotEquals(stored, prefs.getString("passcode_app_lock", null)); // salted anew, not encrypted
        // One that an earlier version stored encrypted still unlocks below, and is then stored hashed.
        Field salt = PasscodeAppLock.class.getDeclaredField("PASSWORD_SALT");
        Method encrypt = PasscodeAppLock.class.getDeclaredMethod("encryptPassword", String.class);
        salt.setAccessible(true);
        encrypt.setAccessible(true);
        // Writes the older encrypted form of the code wrapped in the static salt on both sides, so
        // the unlock below has to accept it and rewrite it.
        prefs.edit().putString("passcode_app_lock", (String) encrypt.invoke(lock(), salt.get(null) + "1234" + salt.get(null))).commit();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the lock is back 1.5 s after the result

        c.pause().stop();
        // Sleeps past the two-second threshold so that returning to the foreground asks for the
        // passcode.
        Thread.sleep(2100);
        c.restart().resume();
        Intent ask = nextStarted();
        assertEquals(PasscodeActivity.class.getName(), ask.getComponent().getClassName());
        PasscodeActivity unlock = Robolectric.buildActivity(PasscodeActivity.class, ask).setup().get();
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        // A successful unlock against the older format leaves the code stored in the hashed form.
        assertTrue(prefs.getString("passcode_app_lock", "").startsWith("pbkdf2:"));

        PasscodeActivity disable = passcodeFromSettings(c, list);
        type(disable, "1234");
        result(c, disable);
        assertFalse(lock().isPasswordLocked());
        // The switch in row 4 must follow the lock state once the disabling result is handled.
        assertFalse(((Switch) list.getChildAt(4).findViewById(R.id.passcode)).isChecked());
    }

    @Test
    public void logoutAfterConfirmationGoesBackToWelcomeWithoutTheUserOrItsReminder() throws Exception {
        ActivityController<MainActivity> c = main();
        // Turning the daily reminder on schedules an alarm, which logout must cancel.
        settings(c).getChildAt(1).findViewById(R.id.daily_reminder).performClick();
        AlarmManager am = (AlarmManager) ApplicationUtils.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        // Settings is opened again before row 5's logout button is clicked.
        settings(c).getChildAt(5).findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        assertNull(IQIUser.getCurrent());
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertFalse(Settings.isReminderEnabled());
    }

    @Test
    public void pushIdReachesTheServerAndAMessageBecomesANotification() throws Exception {
        main();
        runGcmService();
        Field field = ApiServer.class.getDeclaredField("mTokens");
        field.setAccessible(true);
        // mTokens maps a user id to that user's tokens, each a JSON object with token and
        // device_id; the wait below covers the asynchronous upload.
        final Map<?, Map<String, JsonObject>> tokens = (Map<?, Map<String, JsonObject>>) field.get(mServer.get());
        waitFor(() -> tokens.get(IQIUser.getCurrent().id) != null);
        JsonObject token = tokens.get(IQIUser.getCurrent().id).values().iterator().next();
        assertEquals(GCMRegistrar.getRegistrationId(mApp), token.get("token").getAsString());
        assertEquals(InstallationUtils.id(mApp), token.get("device_id").getAsString());

        // The package and the category equal to the package name are set to address the broadcast
        // to this app's GCM receiver, which starts the service run next.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
                .addCategory(mApp.getPackageName()).putExtra("data.title", "Dream week").putExtra("data.message", "5 dreams"));
        ShadowLooper.idleMainLooper();
        runGcmService();
        // The message is posted as notification id 0, and tapping it opens WelcomeActivity.
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Dream week", shadowOf(n).getContentTitle());
        assertEquals("5 dreams", shadowOf(n).getContentText());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aboutShowsThePageInTheThemeAndOpensLinksOutside() throws Exception {
        // Night theme is stored before the main screen is built, so the about page is rendered in
        // it.
        Settings.setUserTheme(R.style.NightTheme);
        ActivityController<MainActivity> c = main();
        // Drawer position 5 opens the about page.
        shadowOf((ListView) c.get().findViewById(R.id.left_drawer)).performItemClick(5);
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) c.get().findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body class=\"night\">"));
        // The mask drops the alpha byte, so a colour like 0xFFEEEEEE is written as eeeeee,
        // matching the %06x format.
        assertTrue(html.contains(String.format("color: #%06x;", c.get().getResources().getColor(R.color.text_primary_color_night) & 0xffffff)));
        // No "{{" may remain, so every placeholder of the page template must have been filled.
        assertFalse(html.contains("{{"));
        screenSent("About");

        // Returning true keeps the link out of the WebView; the app instead starts an ACTION_VIEW
        // intent for it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://en.wikipedia.org/wiki/Dream"));
        Intent link = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Dream", link.getDataString());
    }

    @Test
    public void passcodeIsAskedOnlyAfterTwoSecondsAwayAndNeverOverSleepMode() throws Exception {
        ActivityController<MainActivity> c = main();
        lock().setPassword("1234");
        c.pause().resume();
        // A pause shorter than two seconds does not ask for the code.
        assertNull(nextStarted()); // back within two seconds
        SleepModeActivity.show(c.get(), new IQIAlarm());
        Intent sleep = nextStarted();

        c.pause().stop();
        Thread.sleep(2100);
        // Sleep mode coming up after the pause must not trigger the lock.
        Robolectric.buildActivity(SleepModeActivity.class, sleep).setup();
        assertNull(nextStarted());
        c.restart().resume();
        // Only when MainActivity returns after more than two seconds is the code asked.
        assertEquals(PasscodeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeShakesAndClearsAndBackGoesHome() throws Exception {
        // Built without main(), so the lock screen is tested on its own with a known code.
        lock().setPassword("1234");
        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        // Two digits swapped, so the fourth field completes a wrong code.
        type(passcode, "1243");
        // The shake is an animation set on the container; the fields are cleared, and the screen
        // stays open for another try.
        assertNotNull(passcode.findViewById(R.id.passcode_container).getAnimation());
        assertEquals("", ((EditText) passcode.findViewById(R.id.pin_code_field_4)).getText().toString());
        assertFalse(passcode.isFinishing());
        passcode.onBackPressed();
        // Back from the lock screen does not return to the app but starts the home screen.
        assertTrue(shadowOf(passcode).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backingOutOfEnablingLeavesThePasscodeOffAndAsksNoMore() throws Exception {
        ActivityController<MainActivity> c = main();
        ListView list = settings(c);
        PasscodeActivity enable = passcodeFromSettings(c, list);
        // Backing out gives the enabling request a result without any code set.
        enable.onBackPressed();
        result(c, enable);
        // No further passcode request may follow the cancelled one.
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        assertFalse(((Switch) list.getChildAt(4).findViewById(R.id.passcode)).isChecked());
        assertFalse(lock().isPasswordLocked());
    }
}
