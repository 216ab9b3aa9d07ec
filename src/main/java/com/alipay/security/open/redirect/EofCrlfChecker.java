/*
 * Flags a string as unsafe when any character is NUL, carriage return or line feed. hasCrlfError
 * scans the characters in order and stops at the first such one.
 */
package com.alipay.security.open.redirect;

import com.alipay.security.open.common.string.StringUtil;

/**
 * CRLF检查类
 * 
 */
public class EofCrlfChecker {
   
    /**
     * 检查字符串是否存在CRLF注入攻击
     * 
     * @param source
     * @return true为存在攻击
     */
    public static boolean hasCrlfError(String source) {
        // Blank input is reported as clean, so callers that must reject it have to test for it
        // first, as doCheck does.
        if (StringUtil.isBlank(source)) {
            return false;
        }
        
        char[] charArray = source.toCharArray();
        int txtLength    = charArray.length;

        for (int i = 0; i < txtLength; ++i) {
            if (isProhibitChar(charArray[i])) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * 判断是否是禁止存在的字符，此处指\n,\r,null
     * @param src
     * @return
     */
    private static final boolean isProhibitChar(char src) {
        return ('\0' == src || ('\r' == src) || ('\n' == src));
    }

}
