// A small stand-in for inmite's android-validation-komensky (eu.inmite.android.lib.validations.form),
// because it is not served.
// One failed check: the view and the message to show for it.
package eu.inmite.android.lib.validations.form;

import android.widget.TextView;

public class ValidationFail {

    public final TextView view;
    public final String message;

    public ValidationFail(TextView view, String message) {
        this.view = view;
        this.message = message;
    }
}
