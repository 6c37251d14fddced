package com.lanvilia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.view.View;

import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.utils.ApplicationUtils;
import com.crittercism.app.Crittercism;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.activity.PasscodeActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1400dp")
public class SettingsJobsTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        System.setProperty("lanvilia.api.url", mServer.baseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("lanvilia.api.url");
    }

    interface Cond { boolean ok(); }

    static void waitFor(Cond c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(c.ok());
    }

    static void signUp() throws Exception {
        IQIUser u = new IQIUser();
        u.first_name = "Ada";
        u.email = u.username = "ada@example.org";
        u.password = "password1";
        IQIController.getInstance().registerUser(u);
        waitFor(() -> IQIUser.getCurrent() != null && IQIUser.getCurrent().id != 0);
    }

    static ListView settings(org.robolectric.android.controller.ActivityController<MainActivity> c) {
        ListView drawer = (ListView) c.get().findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(6);
        ShadowLooper.idleMainLooper();
        return (ListView) c.get().findViewById(android.R.id.list);
    }

    @Test
    public void explore() throws Exception {
        signUp();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ListView list = settings(c);
        System.out.println("rows " + list.getChildCount() + " count " + list.getAdapter().getCount());
        View theme = list.getChildAt(3);
        android.widget.Switch auto = (android.widget.Switch) theme.findViewById(R.id.theme_auto_change);
        android.widget.Switch user = (android.widget.Switch) theme.findViewById(R.id.theme_change);
        System.out.println("auto " + auto.isChecked() + " user " + user.isChecked() + " enabled " + user.isEnabled());
        auto.performClick();
        user.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("theme " + com.lanvilia.android.util.Settings.getUserTheme() + " day " + R.style.DayTheme + " night " + R.style.NightTheme);
        MainActivity main = c.get();
        android.util.TypedValue v = new android.util.TypedValue();
        main.getTheme().resolveAttribute(R.attr.overflowColor, v, true);
        System.out.println("main " + main + " destroyed " + main.isDestroyed() + " overflow " + Integer.toHexString(v.data) + " brand " + Integer.toHexString(main.getResources().getColor(R.color.brand)));
        list = (ListView) main.findViewById(android.R.id.list);
        System.out.println("top fragment " + main.getFragmentManager().findFragmentById(R.id.container) + " list " + list);
        for (int i = 0; i < list.getChildCount(); i++) System.out.println(" child " + i + " " + list.getChildAt(i));
        View fb = list.getChildAt(2);
        fb.findViewById(R.id.facebook_connect).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("fb started " + next);
        org.robolectric.shadows.ShadowActivity.IntentForResult fr = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("fb started for result " + (fr == null ? null : fr.intent + " code " + fr.requestCode));
        list.getChildAt(4).findViewById(R.id.passcode).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("passcode started " + (r == null ? null : r.intent + " code " + r.requestCode));
        PasscodeActivity pa = Robolectric.buildActivity(PasscodeActivity.class, r.intent).setup().get();
        type(pa, "1234");
        System.out.println("msg " + ((android.widget.TextView) pa.findViewById(R.id.top_message)).getText());
        type(pa, "1234");
        System.out.println("finishing " + pa.isFinishing() + " result " + shadowOf(pa).getResultCode() + " locked " + PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().isPasswordLocked());
        shadowOf(main).receiveResult(r.intent, shadowOf(pa).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        c.pause().stop();
        Thread.sleep(2100);
        c.restart().resume();
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        Intent lock = shadowOf(app).getNextStartedActivity();
        System.out.println("lock " + lock);
        list.getChildAt(4).findViewById(R.id.passcode).performClick();
        r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("passcode started " + (r == null ? null : r.intent + " code " + r.requestCode));
        pa = Robolectric.buildActivity(PasscodeActivity.class, r.intent).setup().get();
        type(pa, "1235");
        System.out.println("wrong: finishing " + pa.isFinishing() + " anim " + pa.findViewById(R.id.passcode_container).getAnimation());
        type(pa, "1234");
        System.out.println("finishing " + pa.isFinishing() + " result " + shadowOf(pa).getResultCode() + " locked " + PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().isPasswordLocked());
        shadowOf(main).receiveResult(r.intent, shadowOf(pa).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        System.out.println("passcode switch " + ((android.widget.Switch) list.getChildAt(4).findViewById(R.id.passcode)).isChecked());
        // logout
        list.getChildAt(5).findViewById(R.id.logout_button).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("after logout: started " + shadowOf(main).getNextStartedActivity() + " finishing " + main.isFinishing() + " user " + IQIUser.getCurrent());
    }

    @Test
    public void explore2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("debug " + ApplicationUtils.isDEBUG() + " crit " + Crittercism.getOptOutStatus() + " ga " + GAUtils.getGoogleAnalyticsInstance().getAppOptOut());
        System.out.println("callbacks " + PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock());
        signUp();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("service " + service);
        GCMIntentService gs = Robolectric.buildService(GCMIntentService.class, service).create().get();
        gs.onHandleIntent(service);
        ShadowLooper.idleMainLooper();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field f = ApiServer.class.getDeclaredField("mTokens");
        f.setAccessible(true);
        System.out.println("tokens " + f.get(mServer));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("data.title", "Hello").putExtra("data.message", "A new feature");
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        service = shadowOf(app).getNextStartedService();
        System.out.println("service " + service);
        gs.onHandleIntent(service);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(0);
        System.out.println("notification " + n + " title " + shadowOf(n).getContentTitle() + " text " + shadowOf(n).getContentText() + " opens " + shadowOf(n.contentIntent).getSavedIntent());
        MainActivity main = c.get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(5);
        ShadowLooper.idleMainLooper();
        android.webkit.WebView web = (android.webkit.WebView) main.findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        System.out.println("html " + html.substring(0, 400));
        System.out.println("screen " + GAUtils.getGAUtilsInstance().getDefaultTracker().get("&cd") + " title " + main.getActionBar().getTitle());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://en.wikipedia.org/wiki/Dream");
        System.out.println("link " + shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void explore3() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signUp();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ListView list = settings(c);
        MainActivity main = c.get();
        list.getChildAt(4).findViewById(R.id.passcode).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<PasscodeActivity> pc = Robolectric.buildActivity(PasscodeActivity.class, r.intent).setup();
        pc.get().onBackPressed();
        System.out.println("cancel: finishing " + pc.get().isFinishing() + " result " + shadowOf(pc.get()).getResultCode());
        shadowOf(main).receiveResult(r.intent, shadowOf(pc.get()).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("after cancel started again: " + (r == null ? null : r.intent + " " + r.requestCode) + " switch " + ((android.widget.Switch) list.getChildAt(4).findViewById(R.id.passcode)).isChecked());
        // FB connect then disconnect
        list.getChildAt(2).findViewById(R.id.facebook_connect).performClick();
        ShadowLooper.idleMainLooper();
        r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("fb " + r.intent);
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        System.out.println("after fb cancel: dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " switch " + ((android.widget.Switch) list.getChildAt(2).findViewById(R.id.facebook_connect)).isChecked()
          + " session " + com.facebook.Session.getActiveSession().getState());
        list.getChildAt(2).findViewById(R.id.facebook_connect).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("after disconnect: session " + com.facebook.Session.getActiveSession().getState() + " fb id " + IQIUser.getCurrent().profile.facebook_id);
        // passcode wrong code with anim
        PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().setPassword("1234");
        PasscodeActivity pa = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        int[] ids = {R.id.pin_code_field_1, R.id.pin_code_field_2, R.id.pin_code_field_3, R.id.pin_code_field_4};
        for (int i = 0; i < 4; i++) ((android.widget.EditText) pa.findViewById(ids[i])).setText("9");
        System.out.println("wrong before idle anim " + pa.findViewById(R.id.passcode_container).getAnimation() + " field1 '" + ((android.widget.EditText) pa.findViewById(ids[0])).getText() + "'");
        ShadowLooper.idleMainLooper();
        System.out.println("wrong after idle anim " + pa.findViewById(R.id.passcode_container).getAnimation() + " field4 '" + ((android.widget.EditText) pa.findViewById(ids[3])).getText() + "' finishing " + pa.isFinishing());
        pa.onBackPressed();
        System.out.println("back: " + shadowOf(pa).getNextStartedActivity() + " finishing " + pa.isFinishing());
        // sleep mode
        c.pause().stop();
        Thread.sleep(2100);
        com.lanvilia.android.model.IQIAlarm alarm = new com.lanvilia.android.model.IQIAlarm();
        Intent si = new Intent(app, com.lanvilia.android.activity.SleepModeActivity.class).putExtra(com.lanvilia.android.activity.SleepModeActivity.EXTRA_ALARM, new com.google.gson.Gson().toJson(alarm));
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(com.lanvilia.android.activity.SleepModeActivity.class, si).setup();
        System.out.println("sleep mode lock " + shadowOf(app).getNextStartedActivity());
        c.restart().resume();
        System.out.println("main lock " + shadowOf(app).getNextStartedActivity());
    }

    static void type(Activity a, String code) {
        int[] ids = {R.id.pin_code_field_1, R.id.pin_code_field_2, R.id.pin_code_field_3, R.id.pin_code_field_4};
        for (int i = 0; i < 4; i++) ((android.widget.EditText) a.findViewById(ids[i])).setText(code.substring(i, i + 1));
        ShadowLooper.idleMainLooper();
    }
}
