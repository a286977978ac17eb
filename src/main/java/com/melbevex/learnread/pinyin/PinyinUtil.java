package com.melbevex.learnread.pinyin;

import net.sourceforge.pinyin4j.format.b;
import net.sourceforge.pinyin4j.format.c;
import net.sourceforge.pinyin4j.format.d;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    public static boolean isNotEmpty(String s) {
        // Whitespace-only strings count as not empty.
        return null != s && !"".equalsIgnoreCase(s);
    }

    public static String toPinyin(String s) {
        // A null argument throws; outer whitespace is dropped.
        char[] charArray = s.trim().toCharArray();
        b defaultFormat = new b();
        defaultFormat.a(net.sourceforge.pinyin4j.format.a.b);
        defaultFormat.a(c.b);
        defaultFormat.a(d.b);
        StringBuilder builder = new StringBuilder();
        try {
            for (char c : charArray) {
                // Only characters in U+4E00–U+9FA5 are converted; everything else is copied
                // unchanged.
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] stringArray = net.sourceforge.pinyin4j.c.a(c, defaultFormat);
                    // A null lookup drops the character; otherwise only the first reading is kept.
                    if (null != stringArray)
                        builder.append(stringArray[0]);
                } else {
                    builder.append(Character.toString(c));
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // the text converted so far is returned
        }
        return builder.toString();
    }
}
