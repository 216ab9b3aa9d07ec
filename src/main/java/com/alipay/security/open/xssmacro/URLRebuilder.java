/*
 * Validates a URL's scheme against a UrlPolicy and, when the scheme is allowed, replaces angle
 * brackets, quotes and control whitespace. The static block loads the default policy once, when
 * the class loads. setCustomUrlPolicy swaps in another policy, and every later rebuilder_strict
 * call reads whichever one is current. A refused URL comes back as an empty string; an accepted
 * one comes back as the output of buildUrlResult.
 */
package com.alipay.security.open.xssmacro;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.io.InputStream;

import org.slf4j.Logger;

/**
 * 验证url，并转义
 * 
 */
public class URLRebuilder {

    /**
     * Shared by all callers. It stays null if the default policy fails to load, and then
     * rebuilder_strict refuses every URL until a custom policy is set.
     */
    private static UrlPolicy     urlPolicy = null;
    private final static Logger  logger    = SecurityLoggerFactory
                                               .getLogger(URLRebuilder.class);

    static {
        try {
            urlPolicy = UrlPolicy.getDefaultUrlPolicyInstance();
        } catch (Exception e) {
            LoggerUtil.formatError(logger, "URLRebuilder", "staticInstance",
                "setDefaultUrlPolicyException", "exception=" + e.getMessage(), "构建默认的URlPolicy文件时发生异常!");
        }

    }

    /**
     * 设置自定义的urlPolicy
     */
    public static void setCustomUrlPolicy() throws Exception {
        try {
            // The field is assigned only on success, so a failed load keeps the previous policy.
            // The cause is logged and rethrown, wrapped.
            urlPolicy = UrlPolicy.getCustomUrlPolicyInstance();
        } catch (Exception e) {
            LoggerUtil.formatError(logger, "URLRebuilder", "setCustomUrlPolicy",
                "setCustomUrlPolicyException", "exception=" + e.getMessage(), "设置自定义的UrlPolicy时发生异常");
            throw new Exception(e);
        }
    }

    public static void setCustomUrlPolicy(InputStream inputStream) throws Exception {
        try {
            // This path reads inputStream but does not close it; the caller keeps ownership.
            urlPolicy = UrlPolicy.getCustomUrlPolicyInstance(inputStream);
        } catch (Exception e) {
            LoggerUtil.formatError(logger, "URLRebuilder", "setCustomUrlPolicy",
                "setCustomUrlPolicyException", "exception=" + e.getMessage(), "设置自定义的UrlPolicy时发生异常");
            throw new Exception(e);
        }
    }

    /**
     * 检测传入的URL是否合法
     */
    public static String rebuilder_strict(String url) {
        // Accepted length is 7 to 5125 characters inclusive; null or out-of-range input returns an
        // empty string.
        if (null == url || url.length() < 7 || url.length() > 5125) {
            LoggerUtil.formatError(logger, "URLRebuilder", "rebuilder_strict", "urlLengthError",
                "url=" + url, "输入的url为空,小于7位或大于5125位");
            return "";
        }
        String url2LowerCase = url.toLowerCase();
        if (!url2LowerCase.contains(":") || StringUtil.split(url2LowerCase, ":").length < 2) {
            LoggerUtil.formatError(logger, "URLRebuilder", "rebuilder_strict", "uriBuildException",
                "url=" + url, "输入的url中存在编码绕过风险");
            return "";
        } else {
            String urlPortocal = StringUtil.split(url2LowerCase, ":")[0];
            if (StringUtil.isBlank(urlPortocal)) {
                LoggerUtil.formatError(logger, "URLRebuilder", "rebuilder_strict", "uriBuildException",
                    "url=" + url, "输入的url中存在编码绕过风险");
                return "";
            } else {
                // A null policy or an empty protocol list skips this block and falls through to
                // the final refusal below.
                if (null != urlPolicy && null != urlPolicy.getAllowedPortocalList()
                    && !urlPolicy.getAllowedPortocalList().isEmpty()) {
                    for (String portocal : urlPolicy.getAllowedPortocalList()) {
                        // The comparison is exact against the policy text, so policy entries must
                        // be lowercase to match.
                        if (urlPortocal.equals(portocal)) {
                            return buildUrlResult(url);
                        }
                    }
                    LoggerUtil.formatError(logger, "URLRebuilder", "rebuilder_strict",
                        "notAllowedUrl", "url=" + url, "输入的url中存在编码绕过风险");
                    return "";
                }
            }
        }
        LoggerUtil.formatError(logger, "URLRebuilder", "rebuilder_strict", "policyisNull",
            "url=" + url, "输入的url中存在编码绕过风险");
        return "";
    }

    public static String buildUrlResult(String url) {
        // The builder is created on the first character that needs replacing, and the untouched
        // prefix is copied into it. For "a<b", "a" is copied, "%3C" appended, then "b", giving
        // "a%3Cb".
        char[] uc = url.toCharArray();
        StringBuilder sb = null;
        String replacement = null;
        for (int i = 0; i < uc.length; i++) {
            //protocal中如未包含特殊字符，将采用原始返回的方式
            if (uc[i] == '<') {
                replacement = "%3C";
            } else if (uc[i] == '>') {
                replacement = "%3E";
            } else if (uc[i] == '"') {
                replacement = "%22";
            } else if (uc[i] == '\'') {
                replacement = "%27";
            } else if (uc[i] >= 9 && uc[i] <= 13) {
                replacement = "&nbsp;";
            } else {
                if (sb != null) {
                    sb.append(uc[i]); // this is ok because of sb's initial size
                }
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(url.length() + 100);
                sb.append(new String(uc, 0, i));
            }
            sb.append(replacement);
        }
        // When nothing was replaced, the same string instance is returned.
        if (sb == null) {
            return url;
        } else {
            return sb.toString();
        }
    }
}
