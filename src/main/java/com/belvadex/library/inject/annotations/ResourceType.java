/*
 * Lists the kinds of resource that InjectResource's type element can name for the field it marks.
 */
package com.belvadex.library.inject.annotations;

public enum ResourceType {
    Animation,
    Boolean,
    Color,
    ColorStateList,
    Dimension,
    DimensionPixelOffset,
    DimensionPixelSize,
    Drawable,
    FileDescriptor,
    InputStream,
    Integer,
    IntArray,
    Movie,
    String,
    StringArray,
    Text,
    TextArray,
    Xml;
}
