/*
 * Drives MainActivity under Robolectric: paging through the lexicon with buttons and swipes,
 * saving the page, learned marks, playing a word's recording, speech recognition, permission
 * requests and the voice GIF's frames. The helpers stand in for the outside world. say() delivers
 * speech events the way the recogniser would, idle() moves the paused main looper's clock so
 * delayed posts run, and asrLog() reads back the commands the speech manager logged.
 */
package com.melbevex.learnread.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.melbevex.learnread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The lexicon's first two words are 了 (le) and 是 (shi); 乐 reads le as well.
    private static final String PARTIAL_LE = "{\"error\":0,\"results_recognition\":[\"乐\"]}";
    private static final String PARTIAL_SHI = "{\"error\":0,\"results_recognition\":[\"是\"]}";

    /**
     * The activity saves its page under "page" here, as the paging test shows, so the tests both
     * preset and read it.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("sp_name", Context.MODE_PRIVATE);

    /**
     * The speech manager hears nothing by itself, so this direct call to the activity's listener
     * is how recognition events reach the activity; no audio data is passed.
     */
    private static void say(MainActivity activity, String name, String params) {
        activity.listener.onEvent(name, params, null, 0, 0);
    }

    /**
     * Advances the main looper's clock by the given time and runs every message that falls due,
     * such as the page turn posted 500 ms after a learned word.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The manager logs each register, unregister and sent command under the tag "asr", as the
     * command name followed by its params, so this list is the activity's command history.
     */
    private static List<String> asrLog() {
        return ShadowLog.getLogsForTag("asr").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * A learned or unlearned page is shown by both the check image and the color of all three
     * texts, so each is checked against the given resources.
     */
    private static void assertMarks(MainActivity activity, int drawable, int color) {
        ImageView check = activity.findViewById(R.id.iv_check);
        assertEquals(drawable, shadowOf(check.getDrawable()).getCreatedFromResId());
        int expected = activity.getColor(color);
        for (int id : new int[] {R.id.tv_text1, R.id.tv_text2, R.id.tv_text3}) {
            assertEquals(expected, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void startShowsOneLexiconPagePerLineOnTheSavedPage() throws Exception {
        // Preset before setup, so the saved page must be restored while the activity is being
        // created.
        prefs.edit().putInt("page", 42).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> lexicon = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("lexicon"), StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
        ViewPager pager = activity.findViewById(R.id.vp_text);

        // One page for each of the lexicon's 800 lines.
        assertEquals(800, pager.getAdapter().getCount());
        assertEquals(42, pager.getCurrentItem());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        assertTrue(shown + " holds " + lexicon.get(42), shown.contains(lexicon.get(42)));
    }

    @Test
    public void buttonsAndSwipesChangeAndSaveThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_text);

        // On page 0 the left button stays put and shows the first-page toast.
        activity.findViewById(R.id.iv_left).performClick();
        assertEquals("第一页", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());

        activity.findViewById(R.id.iv_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, prefs.getInt("page", -1));

        // Setting the item directly acts like a swipe, and the page is still saved, so saving
        // follows the page change rather than the buttons.
        pager.setCurrentItem(799);
        assertEquals(799, prefs.getInt("page", -1));
        // On the last page, 799, the right button stays put and shows the last-page toast.
        activity.findViewById(R.id.iv_right).performClick();
        assertEquals("最后一页", ShadowToast.getTextOfLatestToast());
        assertEquals(799, pager.getCurrentItem());

        activity.findViewById(R.id.iv_left).performClick();
        assertEquals(798, prefs.getInt("page", -1));
    }

    @Test
    public void pageChangesShowWhetherThePagesWordIsLearned() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 0's word is 了 (le), so 乐 matches its pinyin. The word is learned, and after 500 ms
        // the pager moves to page 1, whose word is not learned yet.
        say(activity, "asr.partial", PARTIAL_LE);
        say(activity, "asr.finish", "{\"error\":0}");
        idle(500);

        assertMarks(activity, R.drawable.img_check_un, R.color.color_check_un);
        // Going back to page 0 shows the learned marks again.
        activity.findViewById(R.id.iv_left).performClick();
        assertMarks(activity, R.drawable.img_check, R.color.color_check);
    }

    @Test
    public void playPlaysTheCurrentWordsRecording() throws Exception {
        prefs.edit().putInt("page", 1).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's part: Robolectric plays only what it is told of, keyed here by asset offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // Page 1's word is 是, so its recording asset is registered with a 1000 ms length and no
        // preparation delay, keyed by the offset that the transform above yields.
        AssetFileDescriptor afd = activity.getAssets().openFd("是.mp3");
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        afd.close();

        activity.findViewById(R.id.iv_play).performClick();

        // STARTED means that the click both prepared and started the player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void speechMatchingThePagesPinyinMarksTheWordLearned() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vp_text);
        TextView count = activity.findViewById(R.id.tv_text2);
        // Setup ends with recognition started.
        assertTrue(asrLog().get(asrLog().size() - 1).startsWith("asr.start"));

        // On page 0 (le), 是 (shi) does not match, so the count stays 0 and no page turn is posted
        // even after 500 ms.
        say(activity, "asr.partial", PARTIAL_SHI);
        say(activity, "asr.finish", "{\"error\":0}");
        idle(500);
        assertEquals("0", count.getText().toString());
        assertEquals(0, pager.getCurrentItem());

        // A finish after the partials 是 then 乐 counts page 0 as learned at once, while the page
        // turn waits for the 500 ms delay.
        say(activity, "asr.partial", PARTIAL_SHI);
        say(activity, "asr.partial", PARTIAL_LE);
        say(activity, "asr.finish", "{\"error\":0}");
        assertEquals("1", count.getText().toString());
        assertMarks(activity, R.drawable.img_check, R.color.color_check);
        assertEquals(0, pager.getCurrentItem());
        idle(500);
        assertEquals(1, pager.getCurrentItem());

        // A finish with a nonzero error sends exactly two commands, a cancel then a fresh start,
        // so listening goes on.
        int logged = asrLog().size();
        say(activity, "asr.finish", "{\"error\":7}");
        List<String> sent = asrLog().subList(logged, asrLog().size());
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).startsWith("asr.cancel"));
        assertTrue(sent.get(1).startsWith("asr.start"));

        // Pausing cancels recognition and then unregisters the listener, leaving none. Resuming
        // starts recognition again.
        controller.pause();
        int paused = asrLog().size();
        assertTrue(asrLog().get(paused - 2).startsWith("asr.cancel"));
        assertEquals("unregisterListener, listeners: 0", asrLog().get(paused - 1));
        controller.resume();
        assertTrue(asrLog().get(asrLog().size() - 1).startsWith("asr.start"));
    }

    @Test
    public void createAsksForThePermissionsNotYetGranted() {
        String[] all = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // Only INTERNET is granted, so the request with code 123 must ask for the other three, in
        // their listed order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(
                Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(Arrays.asList(all).subList(1, 4), Arrays.asList(request.requestedPermissions));

        // With every permission granted, no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get())
                .getLastRequestedPermission());
    }

    @Test
    public void voiceGifAdvancesItsFrames() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView gif = activity.findViewById(R.id.iv_gif);
        // Glide decodes the GIF on background threads, so the test sleeps in real time and idles
        // the looper until the drawable arrives, giving up after 200 tries.
        for (int i = 0; i < 200 && !(gif.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(20);
            idle(10);
        }
        GifDrawable drawable = (GifDrawable) gif.getDrawable();
        assertEquals(2, drawable.getFrameCount());
        // Counts the frames that the loader hands on: each one invalidates the drawable.
        final int[] frames = {0};
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                frames[0]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // With two frames, reaching four handoffs shows that the loader keeps cycling. Each idle
        // of 100 ms lets frames that were posted for a later time be delivered.
        for (int i = 0; i < 200 && frames[0] < 4; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(frames[0] + " frames", frames[0] >= 4);

        // The next frame is still loading when the loader is cleared; once it has arrived and been
        // dropped, starting again resumes the frames.
        drawable.recycle();
        // Ten rounds give the in-flight frame time to arrive and be dropped, which frees the
        // loader to load again.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle(100);
        }
        // The loader's start() clears the discard flag that clear() set, so the frames that follow
        // are shown rather than dropped.
        drawable.stop();
        drawable.start();
        frames[0] = 0;
        // Counting restarts from 0, and three handoffs show that the restarted loader keeps going.
        for (int i = 0; i < 200 && frames[0] < 3; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(frames[0] + " frames after a restart", frames[0] >= 3);
    }
}
