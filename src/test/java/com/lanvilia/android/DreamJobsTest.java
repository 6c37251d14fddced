package com.lanvilia.android;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DreamJobsTest {

    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        System.setProperty("lanvilia.api.url", mServer.baseUrl());
        Bitmap avatar = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        IQIUser user = new IQIUser();
        user.first_name = "Ada";
        user.email = user.username = "ada" + System.nanoTime() + "@example.org";
        user.password = "password1";
        user.profile.profile_picture = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        final String email = user.email;
        IQIController.getInstance().registerUser(user);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return IQIUser.getCurrent() != null && email.equals(IQIUser.getCurrent().email) && IQIUser.getCurrent().id != 0;
            }
        });
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.call());
    }

    private void shot(String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target-dreams/shots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target-dreams/shots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name);
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }

    private View row(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        System.out.println("row " + position + " first " + list.getFirstVisiblePosition() + " n " + list.getChildCount());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private android.app.ListFragment top() {
        return (android.app.ListFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void explore() throws Exception {
        final ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View h = drawer.getChildAt(0);
                return h != null && ((ImageView) h.findViewById(R.id.menu_icon)).getDrawable() != null;
            }
        });
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        System.out.println("pic " + IQIUser.getCurrent().profile.profile_picture);
        ImageView iv = (ImageView) drawer.getChildAt(0).findViewById(R.id.menu_icon);
        System.out.println("iv " + iv.getDrawable() + " " + iv.getDrawable().getIntrinsicWidth() + " " + iv.getWidth());
        ((android.support.v4.widget.DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        shot("drawer");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        shot("drawer2");
        {
            ImageView iv2 = (ImageView) drawer.getChildAt(0).findViewById(R.id.menu_icon);
            Bitmap c = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            iv2.getDrawable().setBounds(0, 0, 300, 300);
            iv2.getDrawable().draw(new Canvas(c));
            System.out.println("pixel " + Integer.toHexString(c.getPixel(0, 0)) + " " + Integer.toHexString(c.getPixel(5, 150)));
            java.lang.reflect.Field f = iv2.getDrawable().getClass().getDeclaredField("info");
            f.setAccessible(true);
            Object info = f.get(iv2.getDrawable());
            for (java.lang.reflect.Field g : info.getClass().getDeclaredFields()) { g.setAccessible(true); System.out.println(" info." + g.getName() + " = " + g.get(info)); }
            Bitmap[] bms = (Bitmap[]) info.getClass().getDeclaredField("bitmaps").get(info);
            System.out.println("bm " + bms[0].getWidth() + " px " + Integer.toHexString(bms[0].getPixel(0,0)));
        }
        ((android.support.v4.widget.DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).closeDrawers();
        for (int n = 0; n < 3; n++) {
            drawer.performItemClick(drawer.getChildAt(1), 1, 1);
            ShadowLooper.idleMainLooper();
            ListView list = top().getListView();
            if (n == 0) shot("add-empty");
            row(list, 2).findViewById(n == 1 ? R.id.unpleasant : R.id.pleasant).performClick();
            row(list, 3).findViewById(R.id.nightmare).performClick();
            ViewGroup emotions = (ViewGroup) row(list, 4).findViewById(R.id.emotions_grid);
            emotions.getChildAt(n).performClick();
            emotions.getChildAt(n + 1).performClick();
            ViewGroup colours = (ViewGroup) row(list, 5).findViewById(R.id.row_colors_container);
            colours.getChildAt(n).performClick();
            colours.getChildAt(4).performClick();
            View narration = row(list, 1);
            ((TextView) narration.findViewById(R.id.dream_edit_title)).setText("Flying " + n);
            ((TextView) narration.findViewById(R.id.dream_edit_narration)).setText("I flew over the sea " + n);
            if (n == 0) {
                ((android.widget.Switch) row(list, 6).findViewById(R.id.role_main_character)).setChecked(true);
                ViewGroup things = (ViewGroup) row(list, 7).findViewById(R.id.row_words_container);
                things.getChildAt(things.getChildCount() - 1).performClick();
                ShadowLooper.idleMainLooper();
                android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                ((TextView) org.robolectric.Shadows.shadowOf(dlg).getView()).setText("sea");
                dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                row(list, 7); shot("add-filled2");
                row(list, 0); shot("add-filled");
            }
            row(list, 11).findViewById(R.id.save_dream_button).performClick();
            final int count = n + 1;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !(top() instanceof com.lanvilia.android.fragments.DreamDetailFragment);
                }
            });
            System.out.println("after save top " + top() + " dialogs " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        }
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        shot("analyze");
        ListView list = top().getListView();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View r = row(list, p);
            if (r != null) { System.out.println("-- row " + p); printTexts(r, " "); }
        }
        row(list, 4); shot("analyze-2");
        row(list, 9); shot("analyze-3");
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top().getListAdapter().getCount() == 3;
            }
        });
        shot("journal");
        row(top().getListView(), 0).findViewById(R.id.arrow_detail).performClick();
        ShadowLooper.idleMainLooper();
        shot("detail");
        list = top().getListView();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View r = row(list, p);
            if (r != null) { System.out.println("-- row " + p); printTexts(r, " "); }
        }
    }

    private void post(String title, com.lanvilia.android.model.IQIMood mood, com.lanvilia.android.model.IQIDreamType... types) throws Exception {
        com.lanvilia.android.model.IQIDream d = new com.lanvilia.android.model.IQIDream();
        d.title = title;
        d.narration = "text of " + title;
        d.mood = mood;
        for (com.lanvilia.android.model.IQIDreamType t : types) d.types.add(t);
        d.emotions.add(com.lanvilia.android.model.IQIEmotion.joy);
        d.colours.add(com.lanvilia.android.model.IQIColor.allColors.get(20));
        d.things.add(new com.lanvilia.android.model.IQIWord("SEA"));
        final int before = mServer.dreamsOf(mServer.userByEmail(IQIUser.getCurrent().email)).size();
        IQIController.getInstance().postDream(d);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mServer.dreamsOf(mServer.userByEmail(IQIUser.getCurrent().email)).size() == before + 1;
            }
        });
    }

    @Test
    public void explore2() throws Exception {
        for (int i = 0; i < 17; i++) post("D" + i, com.lanvilia.android.model.IQIMood.neutral, com.lanvilia.android.model.IQIDreamType.recurrent, com.lanvilia.android.model.IQIDreamType.lucidDream);
        final ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top().getListAdapter().getCount() >= 15;
            }
        });
        System.out.println("journal count " + top().getListAdapter().getCount());
        ListView list = top().getListView();
        row(list, 14);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top().getListAdapter().getCount() == 17;
            }
        });
        row(list, 16);
        shot("journal-end");
        row(list, 0).findViewById(R.id.arrow_detail).performClick();
        ShadowLooper.idleMainLooper();
        shot("detail-types");
        list = top().getListView();
        row(list, 11).findViewById(R.id.similar_dreams_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof com.lanvilia.android.fragments.JournalFragment && top().getListAdapter().getCount() > 0;
            }
        });
        System.out.println("similar count " + top().getListAdapter().getCount());
        list = top().getListView();
        row(list, 14);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        shot("similar-end");
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("journal after similar: " + top() + " count " + top().getListAdapter().getCount());
        shot("journal-after-similar");
    }

    @Test
    public void round() {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Bitmap r = com.makeramen.RoundedDrawable.fromBitmap(b).setCornerRadius(20).setBorderWidth(2).setBorderColor(-1).toBitmap();
        System.out.println("round " + r.getWidth() + " " + Integer.toHexString(r.getPixel(0, 0)) + " " + Integer.toHexString(r.getPixel(1, 20)) + " " + Integer.toHexString(r.getPixel(20, 20)));
    }

    @Test
    public void explore3() throws Exception {
        post("A", com.lanvilia.android.model.IQIMood.neutral);
        post("B", com.lanvilia.android.model.IQIMood.neutral);
        final ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top().getListAdapter().getCount() == 2;
            }
        });
        // add from the journal menu
        org.robolectric.shadows.ShadowActivity sa = org.robolectric.Shadows.shadowOf(mActivity);
        sa.clickMenuItem(R.id.action_add_dream);
        ShadowLooper.idleMainLooper();
        System.out.println("after menu top " + top());
        ListView list = top().getListView();
        row(list, 11).findViewById(R.id.save_dream_button).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("warning: " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() + " types " + ((com.lanvilia.android.adapters.DreamDetailAdapter) top().getListAdapter()).getDream().types);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(list, 2).findViewById(R.id.pleasant).performClick();
        row(list, 3).findViewById(R.id.lucid_dream).performClick();
        ((ViewGroup) row(list, 4).findViewById(R.id.emotions_grid)).getChildAt(0).performClick();
        ((ViewGroup) row(list, 5).findViewById(R.id.row_colors_container)).getChildAt(3).performClick();
        View narration = row(list, 1);
        ((TextView) narration.findViewById(R.id.dream_edit_title)).setText("C");
        ((TextView) narration.findViewById(R.id.dream_edit_narration)).setText("text C");
        row(list, 11).findViewById(R.id.save_dream_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof com.lanvilia.android.fragments.JournalFragment;
            }
        });
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("journal after add: " + top().getListAdapter().getCount() + " server " + mServer.dreamsOf(mServer.userByEmail(IQIUser.getCurrent().email)).get(0).json);
        shot("journal-after-add");
        // open B (first row), similar, open similar, edit, save
        list = top().getListView();
        row(list, 0).findViewById(R.id.arrow_detail).performClick();
        ShadowLooper.idleMainLooper();
        row(top().getListView(), 11).findViewById(R.id.similar_dreams_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof com.lanvilia.android.fragments.JournalFragment && top().getListAdapter().getCount() > 0;
            }
        });
        row(top().getListView(), 0).findViewById(R.id.arrow_detail).performClick();
        ShadowLooper.idleMainLooper();
        row(top().getListView(), 11).findViewById(R.id.edit_dream_button).performClick();
        ShadowLooper.idleMainLooper();
        View n2 = row(top().getListView(), 1);
        ((TextView) n2.findViewById(R.id.dream_edit_title)).setText("A2");
        row(top().getListView(), 11).findViewById(R.id.save_dream_button).performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        System.out.println("after edit in similar: top " + top() + " args " + top().getArguments());
        // delete
        row(top().getListView(), 11).findViewById(R.id.edit_dream_button);
    }
}
