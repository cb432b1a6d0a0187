/*
 * Static helpers over themes. Two of them resolve one attribute of a context's theme to a resource
 * id or a colour. createTheme lays an overlay over a copy of the context's theme, and the last two
 * read that theme's primary text colour and disabled alpha to colour enabled and disabled
 * controls.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads theme attributes: what an attribute of the current theme points to, and the colours of a
 * theme overlay such as the toolbar's.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource the attribute points to in the context's theme, or 0 when it points to none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so the value is the final resource and not another
        // attribute it points to.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour the attribute gives in the context's theme. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour written inline comes back as a colour type with its ARGB value in data.
        // Otherwise the attribute is taken to point to a colour resource; an unresolved attribute
        // leaves resourceId at 0, and ContextCompat.getColor then throws
        // Resources.NotFoundException.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The context's theme with the given style (a theme overlay) laid over it. */
    public static Resources.Theme createTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme first, so the overlay changes only the attributes it
        // sets, and true lets those override the copied values. The context's own theme is left
        // unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: what is drawn on the theme's background. */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Gives 0, transparent black, when the theme has no primary text colour.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            // Only the alpha byte is scaled, and RGB is kept. For example, opaque 0xFF with a
            // disabledAlpha of 0.5 gives round(127.5) = 128 (0x80). >>> keeps the alpha positive
            // for colours whose top bit is set, and a theme without disabledAlpha uses 0.5.
            int alpha = Math.round((activeColor >>> 24) * a.getFloat(0, 0.5f));
            return (alpha << 24) | (activeColor & 0x00ffffff);
        } finally {
            a.recycle();
        }
    }
}
