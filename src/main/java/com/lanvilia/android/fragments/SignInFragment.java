/*
 * Runs the sign-in screen: email and password login, Facebook login that builds a local user from
 * the Graph profile, password recovery and cancel. Both login paths clear the stored user, show a
 * loading dialog and hand an IQIUser to IQIController.loginUser. onEventMainThread later closes
 * that dialog and then starts MainActivity, continues to sign-up or shows an alert. The Facebook
 * UiLifecycleHelper is driven from the fragment's lifecycle callbacks, so the session survives
 * recreation and receives the login activity result. Facebook state changes pass through
 * fbSessionCallback into onSessionStateChange, which sends an asynchronous me request.
 */
package com.lanvilia.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvilia.android.R;
import com.lanvilia.android.activity.MainActivity;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.UserLoginEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.lanvilia.android.model.IQIUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignInFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * FormValidator checks fields by ascending order value, so an empty email is reported before
     * an empty password; the field itself is filled by Injector.inject in onViewCreated.
     */
    @NotEmpty(messageId = R.string.alert_email, order = 1)
    @InjectView(R.id.email)
    private EditText mEmailEditText;

    @NotEmpty(messageId = R.string.alert_password, order = 2)
    @InjectView(R.id.password)
    private EditText mPasswordEditText;

    /**
     * Created in onCreate and fed the lifecycle calls below; its own status callback is null
     * because Facebook state changes arrive through fbSessionCallback, set on each open request.
     */
    private UiLifecycleHelper fbUiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fbUiHelper = new UiLifecycleHelper(getActivity(), null);
        fbUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signin, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any click is handled, since the annotated EditText fields stay null
        // until injection and actionSignIn reads them.
        Injector.inject(this, view);

        Injector.findViewById(view, R.id.recover_password).setOnClickListener(this);
        Injector.findViewById(view, R.id.signin_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.cancel_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.facebook_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.twitter_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        fbUiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is required because the Facebook login UI is started through
        // OpenRequest(getActivity()); the host activity hands its results to this fragment. Without
        // it the session would never leave the opening state.
        fbUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        fbUiHelper.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to analytics while it is visible; onStop clears the name with null.
        GAUtils.sendScreenName("Signin");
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
    public void onClick(View view) {
        if (view.getId() == R.id.recover_password) {
            actionRecoveryPassword();
        } else if (view.getId() ==  R.id.signin_button) {
            actionSignIn();
        } else if (view.getId() ==  R.id.cancel_button) {
            actionCancel();
        } else if (view.getId() ==  R.id.facebook_button) {
            actionFacebook();
        } else if (view.getId() ==  R.id.twitter_button) {
            actionTwitter();
        }
    }

    private void actionRecoveryPassword() {
        // Pushes the recovery screen onto the activity's fragment stack; nothing changes on screen
        // until commit runs.
        mBaseActivity.getStack().push(RecoveryPasswordFragment.class, RecoveryPasswordFragment.TAG);
        mBaseActivity.getStack().commit();
    }

    private void actionCancel() {
        mBaseActivity.getStack().pop(true);
    }

    private void actionSignIn() {
        // clear previous user
        IQIUser.remove();
        // The annotation checks run in order and a failure shows a popup error and returns, so no
        // loading dialog is left open.
        if (FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard so it does not sit over the loading dialog.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);

            IQIUser user = new IQIUser();
            user.username = user.email = mEmailEditText.getText().toString();
            user.password = mPasswordEditText.getText().toString();
            IQIController.getInstance().loginUser(user);
        }
    }

    private void actionTwitter() {
        // clear previous user
        IQIUser.remove();
        Toast.makeText(getActivity(), "TODO: actionTwitter", Toast.LENGTH_SHORT).show();
    }

    private void actionFacebook() {
        // clear previous user
        IQIUser.remove();

        mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);

        // Read permissions requested; email and birthday back the properties read in
        // onSessionStateChange.
        List<String> permissions = Arrays.asList("user_about_me", "user_birthday", "email", "user_location");
        // A fresh session is built and made active on every tap, so an earlier Facebook session is
        // not reused.
        Session session = new Session.Builder(getActivity()).build();
        Session.setActiveSession(session);

        Session.OpenRequest openRequest = new Session.OpenRequest(getActivity()).setPermissions(permissions).setCallback(fbSessionCallback);
        // Opens the Facebook login UI; its result returns through onActivityResult, and each state
        // change reaches fbSessionCallback.
        session.openForRead(openRequest);
    }

    public void onEventMainThread(UserLoginEvent event) {

        // Dismissed first on both outcomes, closing the dialog shown before loginUser was called.
        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);

        if (event.getError() == null) {

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Finishing this activity means back from MainActivity does not return to sign-in.
            getActivity().finish();

        } else {

            // After a Facebook attempt dbUser.save has made that user current, so a failed login
            // continues into sign-up with the Facebook details; the email path cleared the current
            // user at its start, so unless one is stored meanwhile it reaches the alert.
            if (IQIUser.getCurrent() != null) {
                mBaseActivity.getStack().push(SignUpFragment.class, SignUpFragment.TAG);
                mBaseActivity.getStack().commit();
            } else {
                // Shows the message of the error's cause, so the error is expected to wrap another
                // exception.
                AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());
            }
        }
    }

    private Session.StatusCallback fbSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);

        }
    };

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // Any session error ends the attempt: the loading dialog is closed and the exception
        // message shown.
        if (exception != null) {
            mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
            AlertDialogUtils.showErrorAlertDialog(getActivity(), exception.getMessage());
            return;
        }

        // Only the opened state triggers the profile request; other states, such as opening, pass
        // with no action and leave the dialog up.
        if (state.isOpened()) {
            Request fbRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser fbUser, Response response) {

                    if (fbUser != null) {

                        IQIUser dbUser = new IQIUser();
                        dbUser.first_name = fbUser.getFirstName();
                        dbUser.last_name = fbUser.getLastName();
                        dbUser.username = fbUser.getUsername();
                        // Email is absent when the permission was not granted, so it falls back to
                        // an empty string.
                        dbUser.email = (fbUser.getProperty("email") == null) ? "" : fbUser.getProperty("email").toString();
                        // The session's access token is sent as the password for this user.
                        dbUser.password = session.getAccessToken();

                        String birth = "";
                        // Converts Facebook's MM/dd/yyyy to yyyy-MM-dd, e.g. 12/25/1990 becomes
                        // 1990-12-25; a missing birthday throws on toString and an unparseable one
                        // throws in parse, both leaving birth empty.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                            birth = fbUser.getProperty("birthday").toString();
                            Date birthdate = sdf.parse(birth);
                            sdf.applyPattern("yyyy-MM-dd");
                            birth = sdf.format(birthdate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            birth = "";
                        }

                        // A missing gender counts as male; the next line maps "male" in any case
                        // to m and every other value to f, e.g. Male gives m and female gives f.
                        String gender = (fbUser.getProperty("gender") == null) ? "male" : fbUser.getProperty("gender").toString();
                        gender = (gender.equalsIgnoreCase("male")) ? "m" : "f";

                        dbUser.profile.gender = gender;
                        dbUser.profile.birth = birth;
                        dbUser.profile.facebook_id = fbUser.getId();
                        // Builds the public large-picture URL from the Facebook id.
                        dbUser.profile.profile_picture = String.format("https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1", dbUser.profile.facebook_id);
                        // Saving before loginUser makes this the current user, which
                        // onEventMainThread checks when the login fails.
                        dbUser.save(false);

                        IQIController.getInstance().loginUser(dbUser);

                    } else {
                        // No Graph user: close the dialog and alert only when the response carries
                        // an error; otherwise the attempt ends silently.
                        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);
                        if (response.getError() != null) {
                            AlertDialogUtils.showErrorAlertDialog(getActivity(), response.getError().getErrorMessage());
                        }
                    }
                }
            });
            // Sends the request asynchronously; onCompleted receives the result.
            fbRequest.executeAsync();
        }
    }

}
