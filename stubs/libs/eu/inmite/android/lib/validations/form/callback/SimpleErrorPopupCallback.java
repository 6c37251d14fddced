// A small stand-in for inmite's android-validation-komensky (eu.inmite.android.lib.validations.form),
// because it is not served.
// Shows the first failure: the message is set as the view's error, the view takes focus and the
// message is also shown as a Toast (plain TextViews show no error popup without focus).
package eu.inmite.android.lib.validations.form.callback;

import android.content.Context;
import android.widget.Toast;

import eu.inmite.android.lib.validations.form.ValidationFail;

import java.util.List;

public class SimpleErrorPopupCallback implements IValidationCallback {

    private final Context mContext;

    public SimpleErrorPopupCallback(Context context) {
        mContext = context;
    }

    @Override
    public void validationComplete(boolean result, List<ValidationFail> failures) {
        if (!failures.isEmpty()) {
            ValidationFail first = failures.get(0);
            first.view.setError(first.message);
            first.view.requestFocus();
            Toast.makeText(mContext, first.message, Toast.LENGTH_SHORT).show();
        }
    }
}
