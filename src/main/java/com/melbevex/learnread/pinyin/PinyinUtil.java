/*
 * Turns a string into lowercase, toneless pinyin, replacing each Chinese character in a fixed
 * range with its first reading and copying every other character unchanged.
 */
package com.melbevex.learnread.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    /**
     * Whitespace-only strings count as not empty.
     */
    public static boolean isNotEmpty(String s) {
        return null != s && !"".equalsIgnoreCase(s);
    }

    public static String toPinyin(String s) {
        char[] charArray = s.trim().toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // With WITH_V the vowel ü is written as v, so a character read "lü" comes out as "lv".
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder builder = new StringBuilder();
        try {
            for (char c : charArray) {
                // Each char is tested alone against U+4E00–U+9FA5, so characters outside that
                // range are copied as they are.
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] stringArray = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
                    // For characters with several readings, only the first is kept; a null result
                    // drops the character.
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
