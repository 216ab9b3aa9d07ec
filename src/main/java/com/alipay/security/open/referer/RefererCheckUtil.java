/*
 * Decides, from static configuration shared by all callers, whether a request's referer is
 * acceptable for a path. The doCheck overloads take the referer from a servlet request or a header
 * map and run suffixRefererCheck, which passes early when checking is off, the path is blank,
 * suffix filtering excludes it or the URL whitelist covers it, and otherwise asks
 * isRefererAllowed. annotationCheck sends the referer through annotationRefererCheck, which uses
 * two flags instead of the path rules. In both flows isDeny decides whether a rejected referer
 * actually blocks. The setters replace or extend the static state, and every later check sees the
 * change.
 */
package com.alipay.security.open.referer;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * RefererCheckUtil 工具类
 */
public class RefererCheckUtil {

    private static final Logger logger                  = SecurityLoggerFactory
                                                                .getLogger(RefererCheckUtil.class);

    // 允许的正则表达式
    private static List<Pattern> allowHostUrl           = new ArrayList<Pattern>();
    // json后缀列表
    private static List<String>  jsonSuffixList         = new ArrayList<String>();
    //用户自定义refererhost白名单
    private static List<String>  refererHostWhiteList   = new ArrayList<String>();
    //用户自定义url白名单
    private static List<String>  urlWhiteList           = new ArrayList<String>();
    //用户自定义json后缀
    private static List<String>  customJsonSuffixList   = new ArrayList<String>();
    //用户添加refererHost白名单正则表达式
    private static Pattern       refererHostWhitePattern= null;

    // 配置checkSuffix开关，如果配置，则只校验包含jsonSuffix后缀的uri
    private static boolean       checkSuffix            = false;
    // 验证referer配置总开关
    private static boolean       isEnalbe               = true;
    // 阻断异常
    private static boolean       isDeny                 = true;

    static {
        // taobao alibaba
        allowHostUrl.add(Pattern
            .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|alibaba|alibaba-inc|alipay-inc|aliloan|koubei|alimama)\\.(com|net|cn|com\\.cn)(:\\d+)?(/.*)?$"));

        // Like the first entry, each built-in pattern is anchored at both ends and accepts http or
        // https, any number of subdomain labels, an optional port and an optional path; a later
        // setAllowHostUrl call discards all of them.
        allowHostUrl.add(Pattern
            .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(1688|alibado|alisoft)\\.(com|cn|com\\.cn)(:\\d+)?(/.*)?$"));

        allowHostUrl.add(Pattern
            .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|zmxy|zhimaxy|mayibank)\\.(net|com\\.cn)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mybank)\\.(cn)(:\\d+)?(/.*)?$"));

        allowHostUrl.add(Pattern
            .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mayibank|zhimaxy)\\.(cn)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|aliexpress|atpanel|taobaocdn|taojianghu|taojapan|hitao|taohua|tao123|tmall|etao|alitrip|zhifubao|zhifu|alipaydev|alipayobjects|alipay-cloud)\\.(com)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alibank)\\.(net)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(aliimg)\\.(com|net)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|koubei)\\.(org)(:\\d+)?(/.*)?$"));

        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(yahoo)\\.(cn|com\\.cn)(:\\d+)?(/.*)?$"));

        // jsonSufix初始化
        jsonSuffixList.add(".json");
    }

    /**
     * 调用服务层的放，实现验证referer
     */
    public static boolean doCheck(HttpServletRequest request, String uri) {
        // An absent header yields null, which isRefererAllowed treats as a failure.
        String referer = getRefererFromRequest(request);
        return suffixRefererCheck(referer, uri);
    }

    /**
     * 调用服务层的放，实现验证referer
     */
    public static boolean doCheck(Map<String, String> requestHeadMap, String uri) {
        // For a plain HashMap the key lookup is case-sensitive, so the header must be stored under
        // lower-case "referer".
        String referer = requestHeadMap.get("referer");
        return suffixRefererCheck(referer, uri);
    }

    /**
     * 服务层路由类型配置判断
     */
    public static boolean suffixRefererCheck(String referer, String uri) {
        // Steps run in order and the first that passes returns true, so a disabled switch, blank
        // path, non-matching suffix or whitelisted URL means the referer is never examined.
        if (!isEnalbe) {
            // 关闭了开关，直接通过
            return true;
        }

        // 未获取到path，直接通过
        if (StringUtil.isBlank(uri)) {
            return true;
        }

        // path不包含约定的后缀，直接通过
        if (checkSuffix) {
            // With the default suffix list, "/api/user.json" ends in "user.json", which contains
            // ".json", so it is checked, while "/page/index.htm" passes at once.
            if (!isAjax(uri)) {
                return true;
            }
        }

        // url验证匹配，无需验证，直接通过
        if (!needCheck(uri)) {
            return true;
        }

        if (isRefererAllowed(referer, uri)) {
            return true;
        }

        //根据配置结果判断是否阻断
        if (isDeny) {
            // A failing referer has already been logged by isRefererAllowed; it blocks only when
            // isDeny is set.
            return false;
        }

        return true;
    }

    /**
     * 注解Referer调用服务层的放，实现验证referer
     */

    public static boolean annotationCheck(HttpServletRequest request, String uri,
                                          boolean autoCheck, boolean refererSwitch) {
        String referer = getRefererFromRequest(request);
        return annotationRefererCheck(referer, uri, autoCheck, refererSwitch);
    }

    /**
     * 注解配置判断
     * 
     * @param referer
     * @param uri
     * @param autoCheck true      根据String uri自己生成的 false    来源@checkRequest的objectType
     * @param refererSwitch true  开启验证，需要验证   false    关闭验证， 无需验证
     */
    public static boolean annotationRefererCheck(String referer, String uri, boolean autoCheck,
                                                 boolean refererSwitch) {
        // Unlike suffixRefererCheck, neither the suffix list nor the URL whitelist is consulted;
        // uri only appears in the failure log.
        if (!isEnalbe) { // 总开关
            return true;
        }
        // 自动生成
        if (autoCheck) {
            // 不开启验证
            if (refererSwitch) {
                // The flag meaning flips with autoCheck: autoCheck=true with refererSwitch=false,
                // and autoCheck=false with refererSwitch=true, both validate the referer, while
                // the other two combinations pass without looking at it.
                return true;
            } else {
                if (isRefererAllowed(referer, uri)) { // referer正确
                    return true;
                }
            }

        } else {
            // 开启验证时校验referer
            if (refererSwitch) {
                if (isRefererAllowed(referer, uri)) {
                    return true;
                }
            } else {
                return true;
            }
        }

        //根据配置结果判断是否阻断
        if (isDeny) {
            return false;
        }

        return true;
    }

    /**
     * 从请求头中获取referer
     */
    private static String getRefererFromRequest(HttpServletRequest request) {

        // The Servlet API matches header names case-insensitively, so the first lookup normally
        // finds the header in any spelling; the later lookups run only when it came back empty.
        String referer = request.getHeader("referer");
        if (StringUtil.isEmpty(referer)) {
            referer = request.getHeader("referer");
        }
        if (StringUtil.isEmpty(referer)) {
            referer = request.getHeader("REFERER");
        }

        return referer;
    }

    /**
     * 判断是否是ajax
     * 
     * @param uri
     * @return
     */
    private static boolean isAjax(String uri) {
        // Only the last path segment is inspected, and a suffix may match anywhere in it, so
        // "a.jsonp" also counts because it contains ".json".
        String uriType = StringUtil.substringAfterLast(uri, "/");
        //验证后缀
        for (String jsonSufix : jsonSuffixList) {
            if (StringUtil.contains(uriType, jsonSufix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否需要验证referer
     */
    private static boolean needCheck(String uri) {
        // 业务没有自己配置url白名单,默认验证
        if (urlWhiteList.isEmpty()) {
            // With no configured whitelist every path is checked.
            return true;
        }

        // 适配境内业务home是个伪命名空间
        if (uri.startsWith("/home/")) {
            // Dropping the first five characters removes "/home" but keeps the next slash, so
            // "/home/pay/x" is matched as "/pay/x".
            uri = StringUtil.substring(uri, 5);
        }
        for (String whiteUrl : urlWhiteList) {
            // Matching is by substring anywhere in the path: an entry "/open" exempts "/open/a"
            // and also "/api/opener".
            if (StringUtil.contains(uri, whiteUrl)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断referer是否在允许的正则表达式内，可带端口
     */
    private static boolean isRefererAllowed(String referer, String uri) {
        // referer不能为空
        if (StringUtil.isBlank(referer)) {
            // A blank referer fails before any host list is consulted.
            LoggerUtil.formatError(logger, "RefererCheckUtil","isRefererAllowed",
                "RefererIsNull", "pass=false", "验证Referer不通过,阻断业务。referer为空");
            return false;
        }

        //先比对默认域名白名单
        for (Pattern allowHost : allowHostUrl) {
            // find() is used, but each built-in pattern is anchored with ^ and $, so the whole
            // referer must match; patterns given through setAllowHostUrl are used as supplied.
            if (allowHost.matcher(referer).find() == true) {
                return true;
            }
        }

        //再比对用户输入的域名白名单
        if (refererHostWhitePattern != null) {
            if (refererHostWhitePattern.matcher(referer).find() == true) {
                return true;
            }
        }

        // The referer and uri are written to the log unchanged.
        LoggerUtil.formatError(logger, "RefererCheckUtil","refererCheck", "RefererNotPass",
            "pass=false##referer=" + referer + "##uri=" + uri, "验证Referer不通过,阻断业务!");

        return false;
    }

    public static void setRefererHostWhiteList(List<String> refererHostWhiteList) {
        // A null or empty list keeps the previous pattern. Otherwise one alternation is built from
        // the hosts: ["example.com", " a.org "] gives
        // ^http(s)?://([a-z0-9_\-]+\.)*(example\.com|a\.org)(:\d+)?(/.*)?$, compiled only from
        // this call's list and replacing any earlier pattern.
        if (null != refererHostWhiteList && !refererHostWhiteList.isEmpty()) {

            StringBuilder refererRex = new StringBuilder();
            refererRex.append("^http(s)?://([a-z0-9_\\-]+\\.)*(");

            for (String whiteRefererHost : refererHostWhiteList) {
                // Only dots are escaped so they match a literal dot; the rest of each entry goes
                // into the regular expression as written.
                String whiteRefererHostTrim = StringUtil.trim(whiteRefererHost).replaceAll("\\.",
                    "\\\\.");
                // This list keeps collecting escaped hosts across calls, while the compiled
                // pattern reflects only the current call.
                RefererCheckUtil.refererHostWhiteList.add(whiteRefererHostTrim);

                refererRex.append(whiteRefererHostTrim);
                refererRex.append("|");

            }
            //去掉最后一个"|"
            refererRex.deleteCharAt(refererRex.length() - 1);
            //补充正则尾部
            refererRex.append(")(:\\d+)?(/.*)?$");

            refererHostWhitePattern = Pattern.compile(refererRex.toString());
        }
    }

    /**
     * 对用户添加允许域名匹配域名做trim处理
     *
     */
    public static void setAllowHostUrl(List<String> allowHostUrl) {
        // A new list is swapped in, so no default host remains; an empty input leaves only
        // refererHostWhitePattern able to admit a referer.
        List<Pattern> allowHostUrlPatterns = new ArrayList<Pattern>();
        for (String allowHost : allowHostUrl) {

            String allowHostTrim = StringUtil.trim(allowHost);
            allowHostUrlPatterns.add(Pattern.compile(allowHostTrim));
        }
        RefererCheckUtil.allowHostUrl = allowHostUrlPatterns;
    }

    public static void setUrlWhiteList(List<String> urlWhiteList) {
        // Entries are appended, so repeated calls accumulate; blank entries are dropped because
        // the substring test in needCheck would let an empty entry exempt every path.
        if (null != urlWhiteList && !urlWhiteList.isEmpty()) {
            for (String whiteurl : urlWhiteList) {

                String whiteUrlTrim = StringUtil.trim(whiteurl);
                if (StringUtil.isNotBlank(whiteUrlTrim))
                    RefererCheckUtil.urlWhiteList.add(whiteUrlTrim);
            }
        }
    }

    /**
     * A null or empty argument keeps the current suffix list.
     */
    public static void setCustomJsonSuffixList(List<String> customJsonSuffixList) {
        if (customJsonSuffixList == null || customJsonSuffixList.isEmpty()) {
            return;
        }
        for (String customJsonSuffix : customJsonSuffixList) {
            String customJsonSuffixTrim = StringUtil.trim(customJsonSuffix);
            RefererCheckUtil.customJsonSuffixList.add(customJsonSuffixTrim);
        }
        if (!RefererCheckUtil.customJsonSuffixList.isEmpty()) {
            // jsonSuffixList now refers to the same list object as customJsonSuffixList, so the
            // default ".json" is no longer used and suffixes added by later calls take effect
            // directly.
            RefererCheckUtil.jsonSuffixList = RefererCheckUtil.customJsonSuffixList;
        }
    }

    /**
     * Read only by suffixRefererCheck; annotation checks ignore it.
     */
    public static void setCheckSuffix(boolean checkSuffix) {
        RefererCheckUtil.checkSuffix = checkSuffix;
    }

    /**
     * When false, both suffixRefererCheck and annotationRefererCheck return true for every request
     * without reading the referer.
     */
    public static void setIsEnalbe(boolean isEnalbe) {
        RefererCheckUtil.isEnalbe = isEnalbe;
    }

    /**
     * When false, rejected referers are still logged by isRefererAllowed, but both checks return
     * true.
     */
    public static void setIsDeny(boolean isDeny) {
        RefererCheckUtil.isDeny = isDeny;
    }
}
