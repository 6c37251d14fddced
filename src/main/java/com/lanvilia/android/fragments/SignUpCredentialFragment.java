/*
 * Runs the sign-up step that collects email and password, prefilled from the current user when one
 * exists. onViewCreated shows that user's name, email and picture, either a locally chosen bitmap
 * or an image downloaded from an absolute URL or a media-relative path. actionSignUp validates the
 * form, writes the credentials and any chosen bitmap, as Base64 PNG text, onto the current user
 * and passes it to IQIController.registerUser under a loading dialog. onEventMainThread closes
 * that dialog and then moves on to SignUpInformationsFragment or shows the error.
 */
package com.lanvilia.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.UserLoginEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SignUpCredentialFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SignUpCredentialFragment.class.getSimpleName();

    @NotEmpty(messageId = R.string.alert_email, order = 1)
    @InjectView(R.id.email)
    private EditText mEmailEditText;

    /**
     * The order values make FormValidator check emptiness before the eight-character minimum;
     * agreement with the confirmation field is checked separately in actionSignUp.
     */
    @NotEmpty(messageId = R.string.alert_password, order = 2)
    @MinLength(order = 3, value = 8, messageId = R.string.alert_password_length)
    @InjectView(R.id.password)
    private EditText mPasswordEditText;

    /**
     * Carries the same rules as the password, so both fields must be non-empty and at least 8
     * characters before the equality check runs.
     */
    @NotEmpty(messageId = R.string.alert_password, order = 2)
    @MinLength(order = 3, value = 8, messageId = R.string.alert_password_length)
    @InjectView(R.id.confirm_password)
    private EditText mConfirmPasswordEditText;

    /**
     * Shows a locally picked bitmap; downloaded pictures go to mUserFBImageView instead.
     */
    @InjectView(R.id.profile_icon)
    private ImageView mUserImageView;

    @InjectView(R.id.profile_icon_fb)
    private ImageView mUserFBImageView;

    @InjectView(R.id.you)
    private TextView mYouText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup_credential, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.inject(this, view);

        Injector.findViewById(view, R.id.signup_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.cancel_button).setOnClickListener(this);

        // Without a current user the form stays blank, and actionSignUp creates one when
        // submitting.
        if (IQIUser.getCurrent() != null) {

            mYouText.setText(IQIUser.getCurrent().first_name);
            mEmailEditText.setText(IQIUser.getCurrent().email);


            // A locally chosen bitmap takes priority over the stored picture; otherwise
            // profile_picture is expected to be non-null, since startsWith is called on it.
            if (IQIUser.getCurrent().profile.selected_bitmap != null) {
                mUserImageView.setImageBitmap(IQIUser.getCurrent().profile.selected_bitmap);
            } else if (IQIUser.getCurrent().profile.profile_picture.startsWith("http://") || IQIUser.getCurrent().profile.profile_picture.startsWith("https://")) {
                // absolute URL, used as is
                IQIController.getInstance().downloadCircleImage(mUserFBImageView, IQIUser.getCurrent().profile.profile_picture, -1, false, true);
            } else {
                // A relative stored path is appended directly to the base media URL, with no
                // separator added between them.
                IQIController.getInstance().downloadCircleImage(mUserFBImageView, String.format("%s%s", IQIClient.getBaseMediaUrl(), IQIUser.getCurrent().profile.profile_picture), -1, false, true);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Username & password");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signup_button) {
            actionSignUp();
        } else if (view.getId() == R.id.cancel_button) {
            actionCancel();
        }
    }

    public void onEventMainThread(UserLoginEvent event) {

        // Closed on both outcomes, matching the dialog shown in actionSignUp.
        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);

        if (event.getError() == null) {

            // Registration succeeded, so the flow advances to the profile information step.
            mBaseActivity.getStack().push(SignUpInformationsFragment.class, SignUpInformationsFragment.TAG);
            mBaseActivity.getStack().commit();

        } else {
            // Shows the message of the error's cause, so the error is expected to wrap another
            // exception.
            AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());
        }
    }

    private void actionCancel() {
        mBaseActivity.getStack().pop(true);
    }

    private void actionSignUp() {

        if (FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))) {

            // Runs only after the annotation checks pass; a mismatch marks the confirmation field
            // and stops before any dialog or network call.
            if (!mPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
                mConfirmPasswordEditText.setError(getString(R.string.alert_password_mismatch));
                return;
            }

            // The form values are written onto the current user object itself, and that same
            // object is what registerUser receives. Without one, as the view setup allows, a new
            // user is made current first.
            if (IQIUser.getCurrent() == null) {
                new IQIUser().save(false);
            }
            IQIUser user = IQIUser.getCurrent();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);

            user.username = mEmailEditText.getText().toString(); // email is username
            user.email = mEmailEditText.getText().toString();
            user.password = mPasswordEditText.getText().toString();

            // A chosen bitmap replaces profile_picture with its PNG bytes as Base64 text, so
            // registerUser receives the image itself rather than a URL or path.
            if (user.profile.selected_bitmap != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                user.profile.selected_bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);

                // NO_WRAP keeps the Base64 text on one line with no newline characters.
                byte[] data = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
                try {
                    // Base64 output is plain ASCII, so reading the bytes as UTF-8 gives the same
                    // characters.
                    user.profile.profile_picture = new String(data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
            }

            IQIController.getInstance().registerUser(IQIUser.getCurrent());
        }
    }

}
