package com.lanvilia.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvilia.android.R;

/**
 * A screen with four one-digit fields. Typing a digit moves the focus to the next field; the
 * fourth digit calls onPinLockInserted(). The text of the "message" extra, when given, replaces
 * the prompt at the top.
 */
public abstract class AbstractPasscodeActivity extends Activity {

    protected EditText pinCodeField1;
    protected EditText pinCodeField2;
    protected EditText pinCodeField3;
    protected EditText pinCodeField4;
    protected TextView topMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        topMessage = (TextView) findViewById(R.id.top_message);
        pinCodeField1 = (EditText) findViewById(R.id.pin_code_field_1);
        pinCodeField2 = (EditText) findViewById(R.id.pin_code_field_2);
        pinCodeField3 = (EditText) findViewById(R.id.pin_code_field_3);
        pinCodeField4 = (EditText) findViewById(R.id.pin_code_field_4);

        String message = getIntent().getStringExtra("message");
        if (message != null) {
            topMessage.setText(message);
        } else {
            topMessage.setText(R.string.passcode_enter_passcode);
        }

        pinCodeField1.addTextChangedListener(mPinWatcher);
        pinCodeField2.addTextChangedListener(mPinWatcher);
        pinCodeField3.addTextChangedListener(mPinWatcher);
        pinCodeField4.addTextChangedListener(mPinWatcher);
        pinCodeField1.requestFocus();
    }

    /**
     * Called once all four fields hold a digit.
     */
    protected abstract void onPinLockInserted();

    /**
     * Shakes the fields and clears them for a new try.
     */
    protected void showPasswordError() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        findViewById(R.id.passcode_container).startAnimation(shake);

        pinCodeField1.setText("");
        pinCodeField2.setText("");
        pinCodeField3.setText("");
        pinCodeField4.setText("");
        pinCodeField1.requestFocus();
    }

    /**
     * After a digit is typed the focus moves to the first field still empty; when there is none
     * the entry is complete.
     */
    private final TextWatcher mPinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                EditText emptyField = null;
                for (EditText field : new EditText[] { pinCodeField1, pinCodeField2, pinCodeField3, pinCodeField4 }) {
                    if (emptyField == null && field.length() == 0) {
                        emptyField = field;
                    }
                }
                if (emptyField == null) {
                    onPinLockInserted();
                } else {
                    emptyField.requestFocus();
                }
            }
        }
    };
}
