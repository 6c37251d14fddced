// A small stand-in for inmite's android-validation-komensky (eu.inmite.android.lib.validations.form),
// because it is not served.
// Checks the @NotEmpty / @MinLength TextView fields of an object (private ones too) by reflection.
package eu.inmite.android.lib.validations.form;

import android.content.Context;
import android.widget.TextView;

import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.IValidationCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormValidator {

    /**
     * Runs every check of target's annotated TextView fields in ascending order. A view gets at
     * most one failure (its first). The callback always gets the result; true when all pass.
     */
    public static boolean validate(Context context, Object target, IValidationCallback callback) {
        List<Check> checks = new ArrayList<Check>();
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only NotEmpty and MinLength are read here, so any other annotation on a field
                // adds no check in this stub, unlike the library, which also validates annotations
                // such as MaxLength and RegExp.
                for (Annotation annotation : field.getAnnotations()) {
                    if (annotation instanceof NotEmpty) {
                        checks.add(new Check(field, annotation, ((NotEmpty) annotation).order()));
                    } else if (annotation instanceof MinLength) {
                        checks.add(new Check(field, annotation, ((MinLength) annotation).order()));
                    }
                }
            }
        }
        Collections.sort(checks, new Comparator<Check>() {
            @Override
            public int compare(Check a, Check b) {
                return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
            }
        });

        List<ValidationFail> failures = new ArrayList<ValidationFail>();
        List<TextView> failedViews = new ArrayList<TextView>();
        for (Check check : checks) {
            TextView view = check.getView(target);
            if (view == null || failedViews.contains(view)) {
                continue;
            }
            CharSequence text = view.getText();
            int length = text == null ? 0 : text.length();
            int messageId = 0;
            if (check.annotation instanceof NotEmpty && length == 0) {
                messageId = ((NotEmpty) check.annotation).messageId();
            } else if (check.annotation instanceof MinLength && length < ((MinLength) check.annotation).value()) {
                messageId = ((MinLength) check.annotation).messageId();
            }
            if (messageId != 0) {
                failedViews.add(view);
                failures.add(new ValidationFail(view, context.getString(messageId)));
            }
        }
        boolean result = failures.isEmpty();
        callback.validationComplete(result, failures);
        return result;
    }

    private static class Check {
        final Field field;
        final Annotation annotation;
        final int order;

        Check(Field field, Annotation annotation, int order) {
            this.field = field;
            this.annotation = annotation;
            this.order = order;
        }

        /** The field's view, or null when it holds no TextView. */
        TextView getView(Object target) {
            try {
                field.setAccessible(true);
                Object value = field.get(target);
                return value instanceof TextView ? (TextView) value : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
