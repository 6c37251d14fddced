/*
 * Drives the account screens under Robolectric: sign-in, sign-up, password recovery, profile
 * editing, location lookup and logout on a session error, against the HTTP server of the
 * StandInServer rule. Before and after each test, the stored current user is removed and the
 * static singletons of IQIController, IQILocationController and LocalBroadcastManager are cleared,
 * so no state carries over between tests. The helpers build WelcomeActivity, type into views and
 * click them by id, and drain the main looper after each step. await polls because server replies
 * come back on other threads. An account must exist on the server, through register() or
 * registerUser, before a sign-in or a screen that needs it starts.
 */
package com.lanvilia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvadex.library.utils.ApplicationUtils;
import com.koushikdutta.ion.Ion;
import com.lanvilia.android.activity.BaseActivity;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.WelcomeActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.controller.IQILocationController;
import com.lanvilia.android.fragments.SignUpCredentialFragment;
import com.lanvilia.android.fragments.SignUpInformationsFragment;
import com.lanvilia.android.model.IQIUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Account jobs N3–N7 and N24 of the current version, from WelcomeActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Server the app talks to in each test: get() returns it, register() posts straight to its
     * baseUrl, and sessionErrorLogsOut holds its monitor.
     */
    @Rule
    public final StandInServer mServer = new StandInServer();

    @Before
    public void setUp() throws Exception {
        // Clears the persisted current user so each test starts signed out, which the getCurrent
        // checks and credentialsStepWithoutACurrentUserSignsUp depend on.
        IQIUser.remove();
        resetSingletons();
    }

    /** The app's singletons outlive a test's application: each test starts them again. */
    private static void resetSingletons() {
        // The strings must match the static field names in these classes, since reflection sets
        // them by name; a renamed field breaks the reset.
        ReflectionHelpers.setStaticField(IQIController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(IQILocationController.class, "sInstance", null);
        // Clearing the broadcast manager drops receivers registered by an earlier test, such as
        // the one in aNewLocationRequestEndsTheLastOneAndAStoppedOneTimesNotOut.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // Reset again on the way out, so a test that fails midway still leaves no singletons for
        // the next one.
        resetSingletons();
    }

    /**
     * Polls until the condition holds: at most 300 rounds of draining the main looper and sleeping
     * 50 ms, about 15 s in all. Work posted from background threads only runs when the looper is
     * idled.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Re-checks after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.call());
    }

    /**
     * Waits for the latest alert whose message equals the given text and returns it so a caller
     * can press its buttons. String.valueOf turns the CharSequence into a String and turns a null
     * message into "null", so the equals check never throws.
     */
    private static AlertDialog awaitAlert(String message) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The location service of the application that the app's singletons hold. */
    private static ShadowLocationManager locations(boolean enabled) {
        Application app = ApplicationUtils.getApplication();
        // Grants fine location to the same Application that ApplicationUtils hands to the app, so
        // its location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers follow the flag: false simulates a device with location switched off, as
        // locationWithoutProviderThenTimeout needs.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        return locations;
    }

    /**
     * Creates an account directly on the server, bypassing the app, so that a later sign-in or
     * recovery finds it. The first name is always Ada, which signInWithEmail reads back.
     */
    private void register(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.get().baseUrl() + "users/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{first_name:'Ada',email:'" + email + "',password:'" + password + "'}").getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test here, before the app is involved.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * setup() runs create, start and resume; idling afterwards lets posted work such as fragment
     * commits finish.
     */
    private static Activity welcome() {
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Sets the text directly, without key events; the app reads the field when a button is
     * clicked.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so the fragment transactions and callbacks it posts have run before
     * the next step looks for views.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in from the welcome screen; returns the intent that starts MainActivity. */
    private static Intent signIn(String email, String password) throws Exception {
        Activity a = welcome();
        // The first click on signin_button shows the sign-in form and the second submits it, as
        // signInRefusesEmptyFieldsAndShowsServerError also relies on.
        click(a, R.id.signin_button);
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        click(a, R.id.signin_button);
        // Sign-in answers asynchronously, so the test waits for the welcome screen to finish
        // before reading the intent it started.
        await(() -> a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void signInWithEmail() throws Exception {
        register("ada@example.org", "secret123");
        Intent next = signIn("ada@example.org", "secret123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The name comes back from the server record created by register(), not from anything
        // typed on the screen.
        assertEquals("Ada", IQIUser.getCurrent().first_name);
    }

    /** A PNG of one colour (its pixels are real only where graphics are native). */
    private static byte[] png(int color) {
        // A 40 by 40 ARGB bitmap filled with one colour, compressed losslessly, so the drawn
        // centre pixel equals the colour under native graphics.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the profile picture and picks a gallery picture of one colour. */
    private static void pickPicture(Activity a, int color) throws Exception {
        // Without a camera feature the tap goes straight to a pick-for-result intent;
        // signUpInThreeSteps shows that with a camera a chooser dialog comes first.
        click(a, R.id.profile_icon);
        // The file is written before the result is delivered, so it exists when the app opens the
        // returned Uri.
        File png = new File(a.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(png(color));
        }
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picture is loaded asynchronously, so the helper waits until the current user's
        // profile holds the selected bitmap.
        await(() -> IQIUser.getCurrent().profile.selected_bitmap != null);
    }

    /** The colour at the centre of the view, as drawn. */
    private static int centre(View view) {
        // Draws the view into an offscreen bitmap and samples its middle pixel; the view must be
        // laid out, because a zero width or height cannot make a bitmap.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Native graphics are needed here because the assertions compare real drawn pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editProfileFromSettings() throws Exception {
        IQIUser user = new IQIUser();
        user.first_name = "Ada";
        user.email = "ada@example.org";
        user.password = "secret123";
        // The avatar is sent as a Base64 PNG without line breaks, so the server can serve it back
        // for download.
        user.profile.profile_picture = Base64.encodeToString(png(Color.BLUE), Base64.NO_WRAP);
        IQIController.getInstance().registerUser(user);
        // registerUser is asynchronous; a non-zero id shows that the server has answered and the
        // current user has been saved.
        await(() -> IQIUser.getCurrent() != null && IQIUser.getCurrent().id != 0);
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6); // Settings
        ShadowLooper.idleMainLooper();
        // The settings screen is a list fragment, so its rows sit under android.R.id.list.
        ListView settings = (ListView) main.findViewById(android.R.id.list);
        // Blue at the centre of the first row's icon shows that the avatar has been downloaded and
        // drawn.
        await(() -> centre(settings.getChildAt(0).findViewById(R.id.profile_icon)) == Color.BLUE);
        Ion.getDefault(main).getBitmapCache().clear(); // the edit screen downloads the avatar itself
        // The response cache is emptied too, so the edit screen has to fetch the avatar from the
        // server again.
        Ion.getDefault(main).configure().getResponseCache().clear();
        settings.performItemClick(null, 0, 0); // profile row
        ShadowLooper.idleMainLooper();
        assertEquals("Ada", ((TextView) main.findViewById(R.id.your_name)).getText().toString());
        // The downloaded avatar shows and is not taken for a new picture; a picked one shows over it.
        View picture = (View) main.findViewById(R.id.profile_icon).getParent();
        // The parent of profile_icon is sampled, so a picture drawn anywhere in that container
        // counts.
        await(() -> centre(picture) == Color.BLUE);
        assertNull(IQIUser.getCurrent().profile.selected_bitmap);
        // A red picture is picked after the blue download to check that the new choice is drawn
        // over the old one.
        pickPicture(main, Color.RED);
        assertEquals(Color.RED, centre(picture));
        type(main, R.id.your_name, "Ada L.");
        click(main, R.id.signup_button);
        // Saving closes the edit screen; once your_name is gone the settings list is back.
        await(() -> main.findViewById(R.id.your_name) == null);
        assertEquals("Ada L.", IQIUser.getCurrent().first_name);
        assertNotNull(main.findViewById(android.R.id.list));
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsServerError() throws Exception {
        register("ada@example.org", "secret123");
        Activity a = welcome();
        click(a, R.id.signin_button);
        // Submitting with both fields empty must stop at the email check: a toast and no alert, so
        // no request is made.
        click(a, R.id.signin_button);
        assertEquals(a.getString(R.string.alert_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(a, R.id.email, "ada@example.org");
        type(a, R.id.password, "wrong");
        click(a, R.id.signin_button);
        // A wrong password reaches the server, and the app shows the server's message in an alert.
        awaitAlert("Wrong e-mail or password.");
    }

    @Test
    public void signInWithFacebookReachesTheSdkLogin() throws Exception {
        Activity a = welcome();
        click(a, R.id.signin_button);
        // The SDK's login activity is checked by class name only; no server call takes place.
        click(a, R.id.facebook_button);
        assertEquals("com.facebook.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoverPassword() throws Exception {
        register("ada@example.org", "secret123");
        Activity a = welcome();
        click(a, R.id.signin_button);
        // recover_password switches the form to recovery; recover_button sends the email that
        // register() created.
        click(a, R.id.recover_password);
        type(a, R.id.email, "ada@example.org");
        click(a, R.id.recover_button);
        // Confirming the success alert returns to the sign-in form, which is why facebook_button
        // is visible again.
        awaitAlert(a.getString(R.string.recovery_password_success)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.findViewById(R.id.facebook_button));
    }

    /** The app makes its own Geocoder, so the town is given to every instance. */
    @Implements(Geocoder.class)
    public static class LyonGeocoder {
        /**
         * Ignores the coordinates and the maximum and always returns one address in Lyon, so any
         * simulated fix resolves to that town.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address town = new Address(Locale.getDefault());
            town.setLocality("Lyon");
            return Collections.singletonList(town);
        }
    }

    @Test
    @Config(shadows = LyonGeocoder.class)
    public void signUpInThreeSteps() throws Exception {
        final Activity a = welcome();
        // Two taps lead from the welcome screen to the first sign-up step with the name field and
        // the picture.
        click(a, R.id.getstarted_button);
        click(a, R.id.signup_button);
        type(a, R.id.your_name, "Grace");
        pickPicture(a, Color.RED);
        // Saving the current user again must not recycle the bitmap it already holds.
        Bitmap picked = IQIUser.getCurrent().profile.selected_bitmap;
        IQIUser.getCurrent().save(false); // the current user saved again keeps its picture
        assertFalse(picked.isRecycled());
        // The camera, chosen after the gallery, writes into its own file, not into the picked picture.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With a camera present the tap opens a chooser, and item 1 starts the camera capture for
        // a result.
        click(a, R.id.profile_icon);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // "output" is the extra that tells the camera where to write, and its file must be
        // tmp_avatar.jpg, separate from the picked picture.
        assertEquals("tmp_avatar.jpg", ((Uri) camera.getParcelableExtra("output")).getLastPathSegment());
        click(a, R.id.signup_button);
        type(a, R.id.email, "grace@example.org");
        type(a, R.id.password, "longenough");
        type(a, R.id.confirm_password, "longenough");
        // Submitting the credentials registers the user asynchronously; the gender field shows
        // that the third step is on screen.
        click(a, R.id.signup_button);
        await(() -> a.findViewById(R.id.gender) != null);
        assertEquals("Grace", ((TextView) a.findViewById(R.id.you)).getText().toString());
        click(a, R.id.birth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 1990, 6, 4 is 4 July 1990, stored as "1990-07-04" and checked
        // at the end.
        picker.updateDate(1990, 6, 4);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLocationManager locations = locations(true);
        click(a, R.id.location);
        // A bare GPS fix at 0, 0 is enough, because LyonGeocoder resolves any position to Lyon.
        locations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        await(() -> "Lyon".equals(((TextView) a.findViewById(R.id.location)).getText().toString()));
        click(a, R.id.signup_button);
        await(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1990-07-04 Lyon", IQIUser.getCurrent().profile.birth + " " + IQIUser.getCurrent().profile.location);
    }

    @Test
    public void locationWithoutProviderThenTimeout() throws Exception {
        final BaseActivity a = (BaseActivity) welcome();
        // A current user is saved with a profile picture name before the information step is
        // pushed directly, skipping the earlier steps.
        IQIUser user = new IQIUser();
        user.profile.profile_picture = "picture_1.png";
        user.save(false);
        a.getStack().push(SignUpInformationsFragment.class, SignUpInformationsFragment.TAG);
        a.getStack().commit();
        // Both providers are off, so the tap must be refused at once with a toast and the spinner
        // stays hidden.
        locations(false);
        click(a, R.id.location);
        assertEquals(a.getString(R.string.location_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // Later the request still ends with location_invalid, and no location is stored on the
        // profile.
        await(() -> a.getString(R.string.location_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(IQIUser.getCurrent().profile.location);
    }

    @Test
    public void credentialsStepWithoutACurrentUserSignsUp() throws Exception {
        final BaseActivity a = (BaseActivity) welcome();
        // setUp left no current user, so this step has to create one from the typed email and
        // password.
        a.getStack().push(SignUpCredentialFragment.class, SignUpCredentialFragment.TAG);
        a.getStack().commit();
        // The pushed fragment is only on screen once the looper has run the commit.
        ShadowLooper.idleMainLooper();
        type(a, R.id.email, "lin@example.org");
        type(a, R.id.password, "longenough");
        type(a, R.id.confirm_password, "longenough");
        click(a, R.id.signup_button);
        await(() -> a.findViewById(R.id.gender) != null);
        assertEquals("lin@example.org", IQIUser.getCurrent().email);
    }

    @Test
    public void aNewLocationRequestEndsTheLastOneAndAStoppedOneTimesNotOut() throws Exception {
        ShadowLocationManager locations = locations(true);
        // Two requests in a row leave a single GPS request registered: the second replaces the
        // first.
        IQILocationController.getInstance().startUpdatePosition(0);
        IQILocationController.getInstance().startUpdatePosition(100);
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // A one-element array so that the anonymous receiver can record what it sees.
        final boolean[] timedOut = {false};
        LocalBroadcastManager.getInstance(ApplicationUtils.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                timedOut[0] |= intent.hasExtra(IQILocationController.EXTRA_TIMEOUT);
            }
        }, new IntentFilter(IQILocationController.LOCATION_CHANGED));
        IQILocationController.getInstance().stopUpdatePosition();
        // Real time passes and the looper is drained, so a pending timeout from either request
        // would be delivered before the check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(timedOut[0]);
    }

    @Test
    public void sessionErrorLogsOut() throws Exception {
        IQIUser user = new IQIUser();
        // A local user with id 7 that the server has no account for, so the main screen's first
        // request fails with a session error.
        user.id = 7;
        user.save();
        final Activity main;
        synchronized (mServer.get()) { // the server answers once the screen is laid out
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // The session error finishes MainActivity, starts WelcomeActivity and clears the current
        // user.
        await(() -> main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(IQIUser.getCurrent());
    }
}
