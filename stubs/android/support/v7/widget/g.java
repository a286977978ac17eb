package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat-v7's AppCompatDrawableManager under the name that b.java calls:
 * appcompat's own class loads only beside its compiled resources. Hands on to the framework,
 * which loads drawables itself on API 23 and up.
 */
public final class g {
    private static final g INSTANCE = new g();

    public static g a() {
        return INSTANCE;
    }

    public Drawable a(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
