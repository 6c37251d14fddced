// A small stand-in for inmite's android-validation-komensky (eu.inmite.android.lib.validations.form),
// because it is not served.
// Receives the result of FormValidator.validate.
package eu.inmite.android.lib.validations.form.callback;

import eu.inmite.android.lib.validations.form.ValidationFail;

import java.util.List;

public interface IValidationCallback {
    /**
     * failures holds one entry per failed view, in check order; it is empty when result is true.
     */
    void validationComplete(boolean result, List<ValidationFail> failures);
}
