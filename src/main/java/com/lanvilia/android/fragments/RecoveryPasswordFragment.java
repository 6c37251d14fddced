/*
 * Asks for an e-mail address and requests a password recovery for it. onViewCreated wires the
 * cancel and recover buttons and opens the keyboard on the e-mail field. actionRecover validates
 * the field, shows a loading dialog and calls IQIController.recoverPassword. onEventMainThread
 * then takes the RecoverPasswordEvent, dismisses that dialog and shows either a success alert,
 * whose OK leaves the screen, or an error alert.
 */
package com.lanvilia.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvilia.android.R;
import com.lanvilia.android.controller.IQIController;
import com.lanvilia.android.events.RecoverPasswordEvent;
import com.lanvilia.android.fragments.dialogs.LoadingDialogFragment;
import com.belvadex.library.ga.GAUtils;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

public class RecoveryPasswordFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = RecoveryPasswordFragment.class.getSimpleName();

    /**
     * Both annotations work on this field: Injector fills it, and FormValidator rejects it while
     * it is empty, showing the required_field string.
     */
    @InjectView(R.id.email)
    @NotEmpty(order = 1, messageId = R.string.required_field)
    private EditText mEmailEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recovery_password, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.inject(this, view);

        Injector.findViewById(view, R.id.cancel_button).setOnClickListener(this);
        Injector.findViewById(view, R.id.recover_button).setOnClickListener(this);

        // Show keyboard.
        mEmailEditText.requestFocus();
        // Focus is requested first so that the soft keyboard opens for the e-mail field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEmailEditText, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendScreenName("Password recover");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.sendScreenName(null);
    }

    //--------------------------------------------------------------------------------------------
    // OnClickListener Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        if(v.getId() == R.id.cancel_button)
            actionBack();
        else if(v.getId() == R.id.recover_button)
            actionRecover();
    }

    //--------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------

    private void actionBack() {

        // Also reached from the success dialog's OK button; the keyboard is hidden only while an
        // activity and a view exist, but the stack is popped either way.
        if(getActivity() != null && getView() != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // Leaves this screen by popping the activity stack.
        mBaseActivity.getStack().pop(true);
    }

    private void actionRecover() {

        // validate checks the annotated fields of this fragment; on failure the popup callback
        // shows the error and nothing is sent.
        if(FormValidator.validate(getActivity(), this, new SimpleErrorPopupCallback(getActivity()))){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            // Shown under LoadingDialogFragment.TAG, the tag the event handler dismisses.
            mBaseActivity.getStack().showDialog(LoadingDialogFragment.class, LoadingDialogFragment.TAG);
            // The text is sent as typed; the NotEmpty check is the only check before it.
            String email = mEmailEditText.getText().toString();
            IQIController.getInstance().recoverPassword(email);
        }

    }

    //--------------------------------------------------------------------------------------------
    // EventFetcher Events
    //--------------------------------------------------------------------------------------------

    public void onEventMainThread(RecoverPasswordEvent event){

        // Dismissed before either outcome is handled, so neither path leaves the loading dialog
        // open.
        mBaseActivity.getStack().dismissDialog(LoadingDialogFragment.TAG);

        if(event.getError() == null){
            AlertDialogUtils.showSimpleAlertDialog(getActivity(),
                    getString(R.string.recovery_password),
                    getString(R.string.recovery_password_success),
                    getString(android.R.string.ok),
                    null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // Confirming the success message returns to the previous screen.
                    actionBack();
                }
            });
        } else {
            // Shows the message of the error's cause.
            AlertDialogUtils.showErrorAlertDialog(getActivity(), event.getError().getCause().getMessage());
        }
    }
}
