/*
 * Thin wrappers over commons-text escaping: HTML40 is one shared instance for HTML 4 entity
 * escaping, while JavaScript string escaping is a static call.
 */
package com.alipay.security.open.xssmacro;

import org.apache.commons.text.StringEscapeUtils;

/**
 * HTML实体与JavaScript字符串转义，交由 commons-text 的 StringEscapeUtils 处理
 */
public class FastEntities {

    /**
     * HTML 4.0 实体转义
     */
    public static final FastEntities HTML40 = new FastEntities();

    public String escape(String str) {
        return StringEscapeUtils.escapeHtml4(str);
    }

    public static String escapeJavaScript(String str) {
        return StringEscapeUtils.escapeEcmaScript(str);
    }
}
