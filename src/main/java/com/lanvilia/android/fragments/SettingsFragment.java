/*
 * Shows the settings list and handles its actions: editing the profile, linking or unlinking a
 * Facebook account, and changing the passcode lock. A UiLifecycleHelper is created in onCreate,
 * and the fragment's resume, pause, destroy, save-state and activity-result callbacks are
 * forwarded to it. Linking opens a Facebook session whose callback, onSessionStateChange, fetches
 * the Facebook user and stores its id on the current user through IQIController.updateUser. The
 * loading dialog shown at the start is dismissed by the UserUpdatedEvent handler, or earlier on
 * failure. Passcode screens report back through onActivityResult, which refreshes the list.
 */
package com.lanvilia.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.PasscodeActivity;
import com.lanvilia.android.adapters.SettingsAdapter;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.UserUpdatedEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.lanvilia.android.model.IQIUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.utils.AlertDialogUtils;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseListFragment implements SettingsAdapter.SettingsListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Created in getAdapter on first use, with this fragment as its listener.
     */
    private SettingsAdapter mAdapter;

    // Facebook
    private UiLifecycleHelper fbUiHelper;

    //--------------------------------------------------------------------------------------------
    // Override Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper gets no status callback; session changes reach fbSessionCallback, which is
        // set on the open request instead.
        fbUiHelper = new UiLifecycleHelper(getActivity(), null);
        fbUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        fbUiHelper.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded before the switch, so a Facebook login result reaches the session whatever the
        // request code is.
        fbUiHelper.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case PasscodeActivity.ENABLE_PASSLOCK:
            // ENABLE_PASSLOCK and CHANGE_PASSWORD have no break and fall through into
            // DISABLE_PASSLOCK, so the list is refreshed after them too, whatever the result.
            case PasscodeActivity.CHANGE_PASSWORD:
                // Only a successful result shows the confirmation and resets the lock: the lock is
                // disabled, and a Runnable posted to a Handler on this thread enables it again
                // after 1500 ms, that is 1.5 seconds.
                if (resultCode == getActivity().RESULT_OK) {

                    // Disable passcode lock screen if it is enabled.
                    PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().disable();

                    // Show message.
                    Toast.makeText(getActivity(), getString(R.string.passcode_set), Toast.LENGTH_SHORT).show();

                    // Enable passcode lock screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().enable();
                        }
                    }, 1500);
                }

            case PasscodeActivity.DISABLE_PASSLOCK:
                // Rows are redrawn so that they show the current passcode state.
                getAdapter().notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        fbUiHelper.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        fbUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        fbUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Only position 0 does anything in this method; clicks on other positions are ignored
        // here.
        if(position == 0)
            actionEditProfile();
    }

    //--------------------------------------------------------------------------------------------
    // BaseListFragment Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public String getTitle() {
        return getString(R.string.menu_settings);
    }

    @Override
    protected BaseAdapter getAdapter() {
        if(mAdapter == null){
            mAdapter = new SettingsAdapter();
            // The adapter reports the Facebook and passcode toggles back to this fragment.
            mAdapter.setListener(this);
        }
        return mAdapter;
    }

    /**
     * The rows come from SettingsAdapter alone, so neither arguments nor remote data are needed
     * and this hook and fetchData are both empty.
     */
    @Override
    protected void readArguments() {
    }

    @Override
    protected void fetchData(int page) {
    }

    //--------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------

    private void actionEditProfile() {
        // Opens SignUpFragment with its createArguments flag set to true.
        mBaseActivity.getStack().push(SignUpFragment.class, SignUpFragment.TAG, SignUpFragment.createArguments(true));
        mBaseActivity.getStack().commit();
    }

    private void connectFacebook(){

        // Show loading dialog.
        mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);

        // Initialize
        List<String> permissions = Arrays.asList("user_about_me", "user_birthday", "email", "user_location");
        // Each attempt builds a new session and makes it the active one, so a previous session's
        // state is not reused.
        Session session = new Session.Builder(getActivity()).build();
        Session.setActiveSession(session);
        // Opened from the activity, which hands the login result to this fragment's
        // onActivityResult; it is forwarded to fbUiHelper there.
        Session.OpenRequest openRequest = new Session.OpenRequest(getActivity())
                .setPermissions(permissions)
                .setCallback(fbSessionCallback);
        // The outcome arrives in fbSessionCallback; until then the loading dialog stays up.
        session.openForRead(openRequest);
    }

    //--------------------------------------------------------------------------------------------
    // EventFetcher Events
    //--------------------------------------------------------------------------------------------

    public void onEventMainThread(UserUpdatedEvent event){
        // Dismiss loading dialog.
        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);

        // A failed update shows the message of the error's cause.
        if (event.getError() != null)
            AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());

        // Refreshed after both success and failure, so the rows match the stored user.
        getAdapter().notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------------------
    // Facebook Methods
    //--------------------------------------------------------------------------------------------

    private Session.StatusCallback fbSessionCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only forwards; as a field, the same callback object is given to every open request.
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // An exception ends the attempt at once: the dialog is dismissed and the exception's
        // message is shown.
        if (exception != null) {

            // Dismiss loading dialog.
            mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);

            AlertDialogUtils.showErrorAlertDialog(getActivity(), exception.getMessage());
        }
        else if (state.isOpened()) {

            // Make a new user request.
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser fbUser, Response response) {

                    // A null user dismisses the dialog without any message.
                    if(fbUser != null){

                        IQIUser user = IQIUser.getCurrent();
                        // Only the Facebook id is copied; updateUser sends the user, and its event
                        // dismisses the dialog.
                        user.profile.facebook_id = fbUser.getId();

                        // Update user.
                        IQIController.getInstance().updateUser(user);
                    } else {
                        // Dismiss loading dialog.
                        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
                    }
                }
            }).executeAsync();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Settings Listener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onFacebookConnect(boolean connect) {

        // true starts the asynchronous link; false unlinks at once, without a dialog.
        if(connect){
            // Connect with Facebook.
            connectFacebook();

        } else {

            // Disconnect from Facebook
            IQIUser user = IQIUser.getCurrent();
            // The id is cleared and saved locally without calling updateUser, so no
            // UserUpdatedEvent follows on this path.
            user.profile.facebook_id = null;
            user.save();

            Session session = Session.getActiveSession();
            // There may be no active session, hence the null check before closing it and clearing
            // its token.
            if (session != null)
                session.closeAndClearTokenInformation();
        }

    }

    @Override
    public void onPasscodeChanged(boolean enabled) {

        // The enabled flag is not read: the same call is made whether the passcode is being turned
        // on or off.
        PasscodeActivity.showToEnbleOrDisablePasscode(this);
    }

}
