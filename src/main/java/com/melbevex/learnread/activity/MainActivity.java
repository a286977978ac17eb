/*
 * Runs a read-aloud word drill: each line of the asset "lexicon" becomes one ViewPager page, play
 * sounds the matching mp3 asset, and speech recognition runs while the activity is resumed.
 * Partial results are kept, and when a session finishes without error they are checked against the
 * current word by pinyin. A match marks it learned and advances after half a second. The page
 * index is the shared state: arrows, swipes and auto-advance change it, and onPageSelected saves
 * it so the next launch reopens there. initData must build lexicon and adapter before initViews
 * wires the pager.
 */
package com.melbevex.learnread.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melbevex.learnread.R;
import com.melbevex.learnread.adapter.ViewPagerAdapter;
import com.melbevex.learnread.pinyin.PinyinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private Context context = this;
    private Handler handler = new Handler();
    /**
     * One entry per lexicon line; the index equals the pager position, and the entry is both the
     * expected answer and the audio asset name.
     */
    private List<String> lexicon;
    /**
     * Current pager position, synced by onPageSelected and also changed directly by the arrows and
     * auto-advance.
     */
    private int page;
    public MediaPlayer mediaPlayer;
    /**
     * Words read correctly in this activity instance; it is never saved, so it starts empty on
     * each onCreate.
     */
    private List<String> learned;
    private ImageView checkIcon;
    private TextView countText, text1, text3;
    private SharedPreferences prefs;
    private EventManager eventManager;
    /**
     * Latest partial recognition text and the accumulated text that is checked on finish.
     */
    private String partialResult = "", finalResult = "";

    /**
     * 初始化数据
     */
    private void initData() {
        learned = new ArrayList<>();
        mediaPlayer = new MediaPlayer();

        prefs = getSharedPreferences("sp_name", Context.MODE_PRIVATE);
        // Restores the last saved page, defaulting to the first.
        page = prefs.getInt("page", 0);

        lexicon = loadLexicon();
        LayoutInflater mInflater = LayoutInflater.from(this);
        List<View> views = new ArrayList<>();
        // Every page view is built up front, one per lexicon entry, and handed to the adapter as a
        // complete list.
        for (int i = 0; i < lexicon.size(); i++) {
            View view = mInflater.inflate(R.layout.item_text, null);
            TextView textView = view.findViewById(R.id.tv_content);
            textView.setText(lexicon.get(i));
            views.add(view);
        }
        adapter = new ViewPagerAdapter(views);
    }

    private void savePage(int page) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("page", page);
        // commit writes synchronously, once per page change.
        editor.commit();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        ImageView playImageView = findViewById(R.id.iv_play);
        playImageView.setOnClickListener(this);
        ImageView leftImageView = findViewById(R.id.iv_left);
        leftImageView.setOnClickListener(this);
        ImageView rightImageView = findViewById(R.id.iv_right);
        rightImageView.setOnClickListener(this);
        viewPager = findViewById(R.id.vp_text);
        viewPager.setAdapter(adapter);
        // The change listener is added after this call, so restoring the saved page does not fire
        // onPageSelected.
        viewPager.setCurrentItem(page);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // page selected
            @Override
            public void onPageSelected(int position) {
                // Clearing both results stops speech captured on the previous page from being
                // checked against the new word.
                finalResult = "";
                partialResult = "";
                page = position;
                savePage(page);
                // Colors show whether the newly selected word is already in learned.
                if (learned.contains(lexicon.get(page))) {
                    checkIcon.setImageResource(R.drawable.img_check);
                    text1.setTextColor(getResources().getColor(R.color.color_check));
                    countText.setTextColor(getResources().getColor(R.color.color_check));
                    text3.setTextColor(getResources().getColor(R.color.color_check));
                } else {
                    checkIcon.setImageResource(R.drawable.img_check_un);
                    text1.setTextColor(getResources().getColor(R.color.color_check_un));
                    countText.setTextColor(getResources().getColor(R.color.color_check_un));
                    text3.setTextColor(getResources().getColor(R.color.color_check_un));
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        checkIcon = findViewById(R.id.iv_check);
        text1 = findViewById(R.id.tv_text1);
        countText = findViewById(R.id.tv_text2);
        text3 = findViewById(R.id.tv_text3);

        ImageView ivGif = findViewById(R.id.iv_gif);
        Glide.with(this)
                .load(R.drawable.img_gif_voice)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ivGif);
    }

    private void startRecognition() {
        // The engine is created lazily and nulled in onPause, so each resume builds and registers
        // a fresh one.
        if (eventManager == null) {
            eventManager = EventManagerFactory.create(this, "asr");
            // 注册回调监听
            eventManager.registerListener(listener);
        }
        Map<String, Object> params = new HashMap<>();
        // 设置识别参数
        // 设置识别语言
        params.put("pid", 1537);
        // 设置尾端点检测（VAD）相关参数, 设置语音静音时间长度
        params.put("vad.endpoint-timeout", 0);// ms
        String json = new JSONObject(params).toString();
        // Starts a session; results arrive asynchronously through listener as asr.partial and
        // asr.finish events.
        eventManager.send("asr.start", json, null, 0, 0);
    }

    private void playAudio() {
        AssetFileDescriptor afd = null;
        try {
            // The asset name is the current word plus ".mp3", so a lexicon line "X" plays "X.mp3".
            afd = getAssets().openFd(lexicon.get(page) + ".mp3");
            // reset returns the player to idle so a new data source can be set after an earlier
            // clip.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed here because setDataSource has already taken it.
            afd.close();
            // prepare is synchronous and blocks the UI thread until the clip is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<String> loadLexicon() {
        InputStream inputStream = null;
        List<String> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Each line of the UTF-8 asset becomes one word; a blank line becomes an empty page
            // too.
            inputStream = getResources().getAssets().open("lexicon");
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            inputStream.close();
            reader.close();
        } catch (IOException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {

                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {

                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                // At the first page a toast is shown instead; otherwise setCurrentItem fires
                // onPageSelected, which saves the page.
                if (page > 0) {
                    page--;
                    viewPager.setCurrentItem(page);
                } else {
                    Toast.makeText(context, "第一页", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_play:
                playAudio();
                break;
            case R.id.iv_right:
                // The page moves right only while it is below 799, so 799 is the last index this
                // button reaches.
                if (page < 799) {
                    page++;
                    viewPager.setCurrentItem(page);
                } else {
                    Toast.makeText(context, "最后一页", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission request is asynchronous; the initialization below does not wait for its
        // result.
        requestPermissions();
        initData();
        initViews();
    }

    private void requestPermissions() {
        String permissions[] = {Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        };
        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            // Only permissions not yet granted are collected, and the request is skipped when none
            // remain.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }
    }

    @Override
    protected void onDestroy() {
        if (eventManager != null) {
            eventManager.unregisterListener(listener);
            eventManager = null;
        }
        // Created in initData, so the player is non-null here and is released before the
        // superclass teardown.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (eventManager != null) {
            // Cancels the running session and drops the engine so recognition stops while paused;
            // onResume starts a new one.
            eventManager.send("asr.cancel", "{}", null, 0, 0);
            eventManager.unregisterListener(listener);
            eventManager = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        startRecognition();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    EventListener listener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] bytes, int i, int i1) {
            try {
                // Error 0 means the session ended normally, so the last partial text joins
                // finalResult and is checked. Any other code cancels and restarts recognition so
                // listening continues.
                if (name.equals("asr.finish")) {
                    JSONObject jsonObject = new JSONObject(params);
                    int anInt = jsonObject.optInt("error");
                    if (anInt == 0) {
                        // The text is appended, so it keeps growing until checkAnswer clears it,
                        // which happens only for a word not yet learned.
                        finalResult += partialResult;
                        Log.e("===", "finalResult:" + finalResult);
                        checkAnswer();
                    } else {
                        if (eventManager != null) {
                            eventManager.send("asr.cancel", "{}", null, 0, 0);
                        }
                        startRecognition();
                    }
                }
                if (name.equals("asr.partial")) {
                    // Each partial event replaces the previous text, so only the latest hypothesis
                    // survives to the finish event.
                    partialResult = parseRecognition(params);
                }
            } catch (JSONException e) {
                Log.e("===", "JSONException:" + e);
            }
        }
    };

    private void checkAnswer() {
        // Learned words are skipped, so learned never holds a word twice and the count stays
        // accurate.
        if (!learned.contains(lexicon.get(page))) {
            String s1 = finalResult;
            finalResult = "";
            partialResult = "";
            // Full-width commas are removed before conversion, so "A，B" is compared as "AB".
            s1 = s1.replaceAll("，", "");
            s1 = PinyinUtil.toPinyin(s1);
            String s2 = lexicon.get(page);
            // Both sides pass through PinyinUtil.toPinyin and are compared ignoring case, so the
            // match is on that output rather than on raw characters.
            s2 = PinyinUtil.toPinyin(s2);
            Log.e("===", "s1:" + s1);
            Log.e("===", "s2:" + s2);
            // An empty recognition marks nothing.
            if (PinyinUtil.isNotEmpty(s1)) {
                if (s2.toLowerCase().equals(s1.toLowerCase())) {
                    learned.add(lexicon.get(page));
                    countText.setText(String.valueOf(learned.size()));
                    countText.setTextColor(getResources().getColor(R.color.color_check));
                    text1.setTextColor(getResources().getColor(R.color.color_check));
                    text3.setTextColor(getResources().getColor(R.color.color_check));
                    checkIcon.setImageResource(R.drawable.img_check);
                    // After 500 ms the pager advances unless it is already at index 799; the
                    // resulting onPageSelected saves the page and recolors for the next word.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (page < 799) {
                                page++;
                                viewPager.setCurrentItem(page);
                            }
                        }
                    }, 500);
                }
            }
        }
    }


    private String parseRecognition(String json) {
        String result = "";
        try {
            JSONObject jsonResult = new JSONObject(json);
            // A non-zero error or a missing results_recognition array leaves the empty string.
            int anInt = jsonResult.optInt("error");
            if (anInt == 0) {
                JSONArray jsonArray = jsonResult.optJSONArray("results_recognition");
                if (jsonArray != null) {
                    String[] strings = new String[jsonArray.length()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = jsonArray.getString(i);
                    }
                    // Only the first candidate is used; the listener stores it as partialResult.
                    result = strings[0];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
