// A small stand-in for inmite's android-validation-komensky (eu.inmite.android.lib.validations.form),
// because it is not served.
// Marks a TextView field that must not be empty.
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotEmpty {
    /** String resource shown when the check fails. */
    int messageId();

    /** Checks run in ascending order. */
    int order();
}
