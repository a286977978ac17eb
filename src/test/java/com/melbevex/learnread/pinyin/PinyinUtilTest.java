/*
 * Checks PinyinUtil's conversion of Chinese text to lowercase toneless pinyin and its
 * null-or-empty test.
 */
package com.melbevex.learnread.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinyinUtilTest {

    @Test
    public void toPinyinGivesLowercaseTonelessPinyinAndCopiesTheRest() {
        // Outer spaces are trimmed, the ü of 绿 is written v, and other characters pass through
        // unchanged.
        assertEquals("lvse, A1", PinyinUtil.toPinyin("  绿色, A1 "));
    }

    @Test
    public void isNotEmptyIsFalseForNullAndEmptyOnly() {
        assertFalse(PinyinUtil.isNotEmpty(null));
        assertFalse(PinyinUtil.isNotEmpty(""));
        assertTrue(PinyinUtil.isNotEmpty(" "));
    }
}
