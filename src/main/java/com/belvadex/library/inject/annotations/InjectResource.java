package com.belvadex.library.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be bound to the resource with the given id and type.
 * <pre>
 * &#064;InjectResource(id = R.string.my_string, type = ResourceType.String)
 *  private String my_string;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface InjectResource {
    // Resource id; type names the kind of resource this id refers to.
    int id();

    ResourceType type();
}
