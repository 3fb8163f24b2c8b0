/*
 * Text helpers: full-width to half-width conversion, an all-digits check, masking a phone number,
 * and colouring each occurrence of a keyword inside a SpannableString.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 描述：全角转半角（DBC 即半角）：全角空格变为空格，全角字母、数字、标点（U+FF01–U+FF5E）变为对应的 ASCII 字符。
     */
    public static String toDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000 is the ideographic space; it lies outside the FF01..FF5E block, so it needs
            // its own case.
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // The full-width block sits 0xFEE0 above ASCII 0x21..0x7E; for example, U+FF21
                // minus 0xFEE0 is 0x41, 'A'.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }

    /**
     * 描述：是否全为数字（不为空）
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, such as full-width ones, so a true
            // result does not mean only 0-9.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 描述：隐藏手机号中间四位，如 13812345678 → 138****5678；少于 11 位的（如 "--"）原样返回。
     */
    public static String hidePhoneNumber(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // Keeps the first three and last four characters; a 13-character string also keeps those
        // and puts four stars in place of its middle six.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * 描述：把 text 中每一处 keyword 染成 color；startOffset、endOffset 为每处匹配开头、结尾不染色的字符数
     * （例如 1, 1 时 "(ID:123)" 只染括号里面的部分）。
     */
    public static SpannableString highLight(Context context, SpannableString text, String keyword, int color,
                                            int startOffset, int endOffset) {
        if (keyword == null || keyword.length() == 0) {
            return text;
        }
        String str = text.toString();
        int index = str.indexOf(keyword);
        while (index >= 0) {
            int start = index + startOffset;
            // For "(ID:123)" found at index 5 with offsets 1 and 1, start is 6 and end is 5 + 8 -
            // 1 = 12, which colours "ID:123".
            int end = index + keyword.length() - endOffset;
            // When the offsets meet or cross, nothing is left to colour, so that match gets no
            // span.
            if (start < end) {
                text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The search goes on from the end of the match, so overlapping occurrences are not
            // coloured; in "aaa" the keyword "aa" matches only at 0.
            index = str.indexOf(keyword, index + keyword.length());
        }
        return text;
    }
}
