package com.belvadex.library.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be bound to the view with the given ID.
 * <pre>
 * &#064;InjectView(R.id.text1)
 * private TextView textTextView;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface InjectView {
    // Id of the view assigned to the annotated field.
    int value();
}
