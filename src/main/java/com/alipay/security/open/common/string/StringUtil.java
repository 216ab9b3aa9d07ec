/*
 * String helpers that pass each call straight to the matching commons-lang3 StringUtils method, so
 * a null argument yields false, null or the library's empty result instead of an exception.
 */
package com.alipay.security.open.common.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 空安全的字符串工具类，交由 commons-lang3 的 StringUtils 处理
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    /**
     * Unlike isEmpty, this is also true for whitespace-only text such as three spaces.
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    public static String trim(String str) {
        return StringUtils.trim(str);
    }

    public static boolean contains(String str, String searchStr) {
        return StringUtils.contains(str, searchStr);
    }

    public static String substring(String str, int start) {
        return StringUtils.substring(str, start);
    }

    public static String substring(String str, int start, int end) {
        return StringUtils.substring(str, start, end);
    }

    public static String substringAfterLast(String str, String separator) {
        return StringUtils.substringAfterLast(str, separator);
    }

    /**
     * 按任一分隔字符拆分，不返回空串
     */
    public static String[] split(String str, String separatorChars) {
        // Runs of separators count as one, so "a,,b" split on "," gives the two items a and b; a
        // null separator set splits on whitespace.
        return StringUtils.split(str, separatorChars);
    }
}
