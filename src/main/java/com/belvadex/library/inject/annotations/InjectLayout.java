package com.belvadex.library.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type with the id of its layout.
 * <pre>
 * &#064;InjectLayout(R.layout.this_layout)
 * public class TestActivity extends Activity {...
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface InjectLayout {
    // Layout resource id, kept at runtime so it can be read from the class.
    int value();
}
