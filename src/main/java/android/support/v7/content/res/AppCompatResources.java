/*
 * Resolves color state lists and drawables for a Context. On API 23 and above it delegates colors
 * to the framework. Below that it first checks a per-Context cache keyed by resource id, which is
 * valid only while the configuration matches the one stored with the entry. On a miss it inflates
 * the XML with AppCompatColorStateListInflater unless the id is a plain color, caches the result,
 * and otherwise falls back to ContextCompat. The cache map is guarded by the lock c, and drawables
 * go straight to AppCompatDrawableManager.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    /**
     * Per-thread scratch TypedValue handed out by a(), so e() can resolve values without
     * allocating and without sharing one instance across threads.
     */
    private static final ThreadLocal<TypedValue> a_4 = new ThreadLocal<>();
    /**
     * Inflated lists per Context, keyed by resource id; weak keys let a Context be collected
     * together with its entries. Read and written only while holding c.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap<>(0);
    private static final Object c = new Object();

    public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        ColorStateList colorStateList;
        if(Build.VERSION.SDK_INT >= 23) {
            colorStateList = context.getColorStateList(resId);
        } else {
            // Cache first; d() returns an entry only if it was stored under the current
            // configuration.
            colorStateList = d(context, resId);
            if(colorStateList == null) {
                colorStateList = c(context, resId);
                if(colorStateList != null) {
                    // Only successful inflations are cached, so plain colors and failures are
                    // looked up again on every call.
                    a(context, resId, colorStateList);
                } else {
                    // Reached when e() reports a plain color or inflation failed, leaving
                    // resolution to ContextCompat.
                    colorStateList = ContextCompat.getColorStateList(context, resId);
                }
            }
        }

        return colorStateList;
    }

    @NonNull
    private static TypedValue a() {
        TypedValue tv = a_4.get();
        if(tv == null) {
            tv = new TypedValue();
            a_4.set(tv);
        }

        return tv;
    }

    private static void a(@NonNull Context context, @ColorRes int resId, @NonNull ColorStateList value) {
        synchronized(c) {
            SparseArray<a> entries = b.get(context);
            if(entries == null) {
                entries = new SparseArray<>();
                b.put(context, entries);
            }

            // The configuration at insertion time is stored so d() can detect a later
            // configuration change and discard the entry.
            entries.append(resId, new a(value, context.getResources().getConfiguration()));
        }
    }

    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    @Nullable
    private static ColorStateList c(Context context, int resId) {
        ColorStateList csl = null;
        boolean value = e(context, resId);
        // Plain colors skip XML parsing and yield null, which sends the caller to the
        // ContextCompat fallback.
        if(!value) {
            Resources r = context.getResources();
            XmlResourceParser parser = r.getXml(resId);

            try {
                csl = AppCompatColorStateListInflater.createFromXml(r, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                parser.close();
            }
        }

        return csl;
    }

    @Nullable
    private static ColorStateList d(@NonNull Context context, @ColorRes int resId) {
        synchronized(c) {
            SparseArray<a> entries = b.get(context);
            if(entries != null && entries.size() > 0) {
                a entry = entries.get(resId);
                if(entry != null) {
                    if(entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }

                    // A stale entry from another configuration is evicted, so the caller
                    // re-inflates with the current resources and theme.
                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    // True when the resource resolves to a plain color value rather than a color state list file
    private static boolean e(@NonNull Context context, @ColorRes int resId) {
        Resources r = context.getResources();
        TypedValue value = a();
        // Passing true resolves references, so an alias that points at a color still counts as a
        // color.
        r.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(@NonNull ColorStateList csl, @NonNull Configuration config) {
            this.a = csl;
            this.b = config;
        }
    }
}
