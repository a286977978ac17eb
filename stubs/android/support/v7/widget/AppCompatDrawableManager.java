package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat-v7's AppCompatDrawableManager, which AppCompatResources calls:
 * appcompat's own class loads only beside its compiled resources. Hands on to the framework,
 * which loads drawables itself on API 23 and up.
 */
public final class AppCompatDrawableManager {
    private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

    public static AppCompatDrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
