/*
 * Decides where launch goes. With a current user, it forwards straight to MainActivity without
 * animation and finishes, so it stays off the back stack. With no user, it shows the welcome
 * layout holding WelcomeFragment, with no action bar.
 */
package com.lanvilia.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanvilia.android.R;
import com.lanvilia.android.fragments.WelcomeFragment;
import com.lanvilia.android.model.IQIUser;

public class WelcomeActivity extends BaseActivity {

    /*
     * (non-Javadoc)
     * @see com.lanvilia.android.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set layout
        if (IQIUser.getCurrent() != null) {
            overridePendingTransition( 0, 0);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_welcome);
    
            // A fresh start puts WelcomeFragment on the fragment stack. After the activity is
            // recreated, the stack is rebuilt from the saved state instead of the fragment being
            // added again.
            if (savedInstanceState == null) {
                mFragmentStack.replace(WelcomeFragment.class, WelcomeFragment.TAG);
                mFragmentStack.commit();
            } else {
                mFragmentStack.restoreState(savedInstanceState);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvilia.android.activity.BaseActivity#hideActionBar()
     */
    @Override
    protected boolean hideActionBar() {
        return true;
    }
    
}
