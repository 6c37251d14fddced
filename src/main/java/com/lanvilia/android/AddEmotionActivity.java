/*
 * Lets the user type one emotion name and hands it back to the screen that opened it. Pressing
 * Enter, the keyboard's Done action or the action bar's done button all lead to addEmotion, which
 * builds the result intent and finishes the activity.
 */
package com.lanvilia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class AddEmotionActivity extends GeneralActivity {

    private EditText new_emotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableExitAnimation(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_emotion);

        new_emotion = (EditText) findViewById(R.id.new_emotion);
        new_emotion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event can be null when only an editor action id arrives, so the key code is
                // read only after the null check. Returning false leaves the event to default
                // handling as well.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    addEmotion();
                }
                return false;
            }
        });
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.actionbar_add_emotion;
    }

    @Override
    public void onActionBarButtonClick(View view) {
        if(view.getId() == R.id.btn_done){
            addEmotion();
        }else{
            super.onActionBarButtonClick(view);
        }
    }

    private void addEmotion(){
        Intent data = new Intent();

        // Blank or whitespace-only text leaves the "name" extra out, so the caller gets an empty
        // intent. Otherwise the untrimmed text is sent. The result code is
        // AddDreamActivity.REQUEST_CODE_ADD_EMOTION in both cases.
        if(!new_emotion.getText().toString().trim().equals("")){
            data.putExtra("name", new_emotion.getText().toString());
        }

        setResult(AddDreamActivity.REQUEST_CODE_ADD_EMOTION, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
