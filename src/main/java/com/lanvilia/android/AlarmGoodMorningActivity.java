/*
 * Full-screen morning greeting that binds to DreamService to show the user's name. It offers two
 * choices: open AddDreamActivity to record a dream, or close. The service is started as well as
 * bound, so it keeps running after onDestroy unbinds. The greeting text is set only when the
 * connection callback delivers the service.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanvilia.gson.UserInfo;

public class AlarmGoodMorningActivity extends Activity {
    private static final String TAG = "Dream." + AlarmGoodMorningActivity.class.getSimpleName();
    private TextView txtHiUsername;
    private Button btnAddDream;
    private Button btnAskMeLater;
    private DreamService dreamService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(getApplicationContext(), DreamService.class);
        startService(i);
        bindService(i, dreamServiceConnection, Context.BIND_AUTO_CREATE);

        // Window features must be requested before setContentView, so the no-title and full-screen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_good_morning_alarm);

        txtHiUsername = (TextView) findViewById(R.id.hi_username);
        btnAddDream = (Button) findViewById(R.id.btn_adddream);
        btnAskMeLater = (Button) findViewById(R.id.btn_askmelater);

        btnAddDream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addDreamIntent = new Intent(view.getContext(), AddDreamActivity.class);
                // AddDreamActivity opens with no transition and this screen finishes, so back does
                // not return to the greeting.
                addDreamIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(addDreamIntent);
                finish();
            }
        });

        btnAskMeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unbindService(dreamServiceConnection);

        super.onDestroy();
    }

    /**
     * Runs after onCreate has set up the views, so txtHiUsername is already bound when the name
     * arrives.
     */
    private ServiceConnection dreamServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            dreamService = ((DreamService.DreamServiceBinder) binder).getService();

            UserInfo mUserInfo = dreamService.getUserInfo();

            // Builds three lines. For the username "sam" it shows Good, Morning and sam, one per
            // line.
            txtHiUsername.setText("Good\nMorning\n" + mUserInfo.getUsername());
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

}
