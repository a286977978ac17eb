/*
 * Checks under Robolectric that AppCompatResources resolves a color resource to a list with the
 * expected default ARGB value, and that getDrawable returns a drawable created from the requested
 * drawable id.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.melbevex.learnread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCompatResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void givesTheColorStateListAndDrawableOfAResource() {
        assertEquals(0xFF2E7D32, AppCompatResources.getColorStateList(context, R.color.color_check).getDefaultColor());
        assertEquals(R.drawable.img_check, shadowOf(AppCompatResources.getDrawable(context, R.drawable.img_check)).getCreatedFromResId());
    }
}
