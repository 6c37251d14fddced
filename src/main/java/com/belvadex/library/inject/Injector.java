/*
 * Sets annotated fields on a target by reflection. inject(Object) picks a root, either an
 * Activity's decor view or the View itself, and hands off to inject(target, root). That method
 * walks the target's class and its superclasses up to the first framework class and reads each
 * declared field's annotations. View fields get root.findViewById's result and resource fields get
 * loadResource's result; both then go through setField, which checks the value's type and writes
 * the field even when it is private.
 */
package com.belvadex.library.inject;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Movie;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belvadex.library.inject.annotations.InjectResource;
import com.belvadex.library.inject.annotations.InjectView;

import java.lang.reflect.Field;

/**
 * Fills the fields of an object marked with {@link InjectView} and {@link InjectResource}: views
 * are looked up under a root view, resources are loaded from the root view's context. Private
 * fields and fields declared by superclasses are filled too. A view id that the layout does not
 * hold leaves its field null.
 */
public final class Injector {

    private Injector() {
    }

    /**
     * Views are looked up in the activity's content.
     */
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * The target is an Activity or a View; a View is its own root.
     */
    public static void inject(Object target) {
        if (target instanceof Activity) {
            // The cast selects the Activity overload; without it this call would land in this
            // method again and never end.
            inject((Activity) target);
        } else if (target instanceof View) {
            inject(target, (View) target);
        } else {
            throw new IllegalArgumentException("No root view for " + target.getClass().getName());
        }
    }

    public static void inject(Object target, View root) {
        Context context = root.getContext();
        // Stops at the first class named under android., java. or javax., so for a subclass of
        // Activity only the app's own classes are scanned.
        for (Class<?> type = target.getClass(); type != null && !isFrameworkClass(type); type = type.getSuperclass()) {
            // getDeclaredFields returns private fields but not inherited ones, which is why the
            // outer loop climbs the hierarchy.
            for (Field field : type.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView != null) {
                    // A missing id gives null, which is still written and so clears the field.
                    setField(target, field, root.findViewById(injectView.value()), context, injectView.value());
                }
                InjectResource injectResource = field.getAnnotation(InjectResource.class);
                // A field with both annotations ends up holding the resource, since it is set
                // second.
                if (injectResource != null) {
                    setField(target, field, loadResource(context, injectResource), context, injectResource.id());
                }
            }
        }
    }

    public static View findViewById(View root, int id) {
        return root.findViewById(id);
    }

    private static boolean isFrameworkClass(Class<?> type) {
        String name = type.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    private static void setField(Object target, Field field, Object value, Context context, int id) {
        Class<?> fieldType = field.getType();
        // Class.isInstance is false for every primitive type, so primitive fields skip this check
        // and Field.set unboxes the value; a null value skips it too. The message names the
        // resource, so a mismatch between the layout and the field is easy to find.
        if (value != null && !fieldType.isPrimitive() && !fieldType.isInstance(value)) {
            throw new ClassCastException(value.getClass().getName() + " (" + resourceName(context, id) + ") can't be assigned to "
                    + field.getDeclaringClass().getSimpleName() + "." + field.getName() + " of type " + fieldType.getName());
        }
        try {
            // Needed for private fields; without it Field.set throws IllegalAccessException.
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't set " + field.getDeclaringClass().getSimpleName() + "." + field.getName(), e);
        }
    }

    private static String resourceName(Context context, int id) {
        try {
            return context.getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            // Ids the resources don't know are shown in hex, for example 255 as 0xff.
            return "0x" + Integer.toHexString(id);
        }
    }

    @SuppressWarnings("deprecation")
    private static Object loadResource(Context context, InjectResource annotation) {
        Resources resources = context.getResources();
        int id = annotation.id();
        // Primitive results such as getBoolean's or getDimension's are boxed into Boolean, Float
        // and so on, and setField unboxes them for primitive fields. FileDescriptor and
        // InputStream return an opened resource that the target's field then holds.
        switch (annotation.type()) {
            case Animation:
                return AnimationUtils.loadAnimation(context, id);
            case Boolean:
                return resources.getBoolean(id);
            case Color:
                return resources.getColor(id);
            case ColorStateList:
                return resources.getColorStateList(id);
            case Dimension:
                return resources.getDimension(id);
            case DimensionPixelOffset:
                return resources.getDimensionPixelOffset(id);
            case DimensionPixelSize:
                return resources.getDimensionPixelSize(id);
            case Drawable:
                return resources.getDrawable(id);
            case FileDescriptor:
                return resources.openRawResourceFd(id);
            case InputStream:
                return resources.openRawResource(id);
            case Integer:
                return resources.getInteger(id);
            case IntArray:
                return resources.getIntArray(id);
            case Movie:
                return Movie.decodeStream(resources.openRawResource(id));
            case String:
                return resources.getString(id);
            case StringArray:
                return resources.getStringArray(id);
            case Text:
                return resources.getText(id);
            case TextArray:
                return resources.getTextArray(id);
            case Xml:
                return resources.getXml(id);
            default:
                throw new IllegalArgumentException("Unknown resource type " + annotation.type());
        }
    }
}
