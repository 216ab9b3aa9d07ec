/*
 * Removes every carriage return and line feed from a string by copying the runs between them into
 * a builder. A null input, or one with neither character, is returned as the same object without
 * copying.
 */
package com.alipay.security.open.common.processor;

/**
 * 剔除CRLF字符工具类
 */
public class CrlfProcessUtil {

    /**
     * 执行处理，剔除字符串中的 CRLF 字符
     * 
     * @param text
     * @return
     */
    public static String doProcess(String text) {
        if (text == null) {
            return text;
        }

        // The builder is created only at the first CR or LF. For "a\r\nb" it gets "a", then the
        // empty run between the two breaks, and the tail "b" is appended after the loop, giving
        // "ab".
        StringBuilder result = null;
        int start = 0;
        char[] charArray = text.toCharArray();
        int txtLength = charArray.length;
        for (int i = 0; i < txtLength; i++) {
            char ch = charArray[i];
            if ('\r' == ch || '\n' == ch) {
                if (start <= i) {
                    if (result == null) {
                        result = new StringBuilder(txtLength);
                        result.append(charArray, start, i - start);
                    } else {
                        result.append(charArray, start, i - start);
                    }
                }
                start = i + 1;
            }
        }
        /* no CRLF characters were found */
        if (result == null) {
            return text;
        }
        /* append the rest after the last CRLF character */
        if (start < txtLength) {
            result.append(charArray, start, txtLength - start);
        }
        return result.toString();
    }
}
