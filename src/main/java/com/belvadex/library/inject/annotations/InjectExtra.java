package com.belvadex.library.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be bound to the intent extra with the given key.
 * <pre>
 * Ex:
 * &#064;InjectExtra(key="key1")
 * private int foo;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface InjectExtra {
    // Intent extra key whose value is assigned to the annotated field.
    String key();
}
