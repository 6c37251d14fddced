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
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.WelcomeActivity;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Account jobs N3–N7 and N24 of the current version, from WelcomeActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        System.setProperty("lanvilia.api.url", mServer.baseUrl());
        IQIUser.remove();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("lanvilia.api.url");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Waits for an alert with this message and returns it. */
    private static AlertDialog awaitAlert(final String message) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void register(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + "users/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"first_name\":\"Ada\",\"email\":\"" + email + "\",\"password\":\"" + password
                    + "\",\"profile\":{\"gender\":\"f\"}}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static Activity welcome() {
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInWithEmail() throws Exception {
        register("ada@example.org", "secret123");
        final Activity a = welcome();
        click(a, R.id.signin_button);
        type(a, R.id.email, "ada@example.org");
        type(a, R.id.password, "secret123");
        click(a, R.id.signin_button);
        await(new Callable<Boolean>() {
            public Boolean call() { return a.isFinishing(); }
        });
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ada", IQIUser.getCurrent().first_name);
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsServerError() throws Exception {
        register("ada@example.org", "secret123");
        Activity a = welcome();
        click(a, R.id.signin_button);
        click(a, R.id.signin_button);
        assertEquals(a.getString(R.string.alert_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(a, R.id.email, "ada@example.org");
        type(a, R.id.password, "wrong");
        click(a, R.id.signin_button);
        awaitAlert("Wrong e-mail or password.");
        assertFalse(a.isFinishing());
    }

    @Test
    public void signInWithFacebookReachesTheSdkLogin() throws Exception {
        Activity a = welcome();
        click(a, R.id.signin_button);
        click(a, R.id.facebook_button);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }

    @Test
    public void recoverPassword() throws Exception {
        register("ada@example.org", "secret123");
        Activity a = welcome();
        click(a, R.id.signin_button);
        click(a, R.id.recover_password);
        type(a, R.id.email, "ada@example.org");
        click(a, R.id.recover_button);
        awaitAlert(a.getString(R.string.recovery_password_success)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.findViewById(R.id.facebook_button));
    }

    @Test
    public void signUpInThreeSteps() throws Exception {
        final Activity a = welcome();
        click(a, R.id.getstarted_button);
        click(a, R.id.signup_button);
        type(a, R.id.your_name, "Grace");
        click(a, R.id.profile_icon);
        File png = new File(a.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        await(() -> IQIUser.getCurrent().profile.selected_bitmap != null);
        click(a, R.id.signup_button);
        type(a, R.id.email, "grace@example.org");
        type(a, R.id.password, "longenough");
        type(a, R.id.confirm_password, "longenough");
        click(a, R.id.signup_button);
        await(() -> a.findViewById(R.id.gender) != null);
        assertEquals("Grace", ((TextView) a.findViewById(R.id.you)).getText().toString());
        click(a, R.id.birth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 6, 4);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address town = new Address(Locale.getDefault());
        town.setLocality("Lyon");
        shadowOf(new Geocoder(a)).setFromLocation(Collections.singletonList(town));
        click(a, R.id.location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.83);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        System.out.println("DBG text=" + ((TextView) a.findViewById(R.id.location)).getText() + " loc=" + IQIUser.getCurrent().profile.location + " geo=" + new Geocoder(a).getFromLocation(1, 1, 1));
        await(() -> "Lyon".equals(((TextView) a.findViewById(R.id.location)).getText().toString()));
        click(a, R.id.signup_button);
        await(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        System.out.println("USER " + new com.google.gson.Gson().toJson(IQIUser.getCurrent()));
    }
}
