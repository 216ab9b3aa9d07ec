package com.alipay.security.open.redirect;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * 重定向目标检测辅助类
 * 
 */
public class RedirectLocationCheckUtil {

    private static final Logger logger         = SecurityLoggerFactory
                                                   .getLogger(RedirectLocationCheckUtil.class);

    /**
     * 允许的重定向目标地址正则表达式，匹配对象为scheme+"://"+host(含端口)+path
     */
    private static List<Pattern> allowHostUrl  = new ArrayList<Pattern>();

    /**
     * 允许重定向的schme集合
     */
    private static List<String>  schemeList    = new ArrayList<String>();

    static { // 支持的HOST列表：正则表达式形式，支持带端口和不带端口
             // taobao、koubei
        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|alibaba|alibaba-inc|alipay-inc|aliloan|koubei|alimama)\\.(com|net|cn|com\\.cn)(:\\d+)?(/.*)?$"));
        // 1688、alibado、alisoft
        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(1688|alibado|alisoft)\\.(com|cn|com\\.cn)(:\\d+)?(/.*)?$"));
        // alipay
        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|zmxy|zhimaxy|mayibank)\\.(net|com\\.cn)(:\\d+)?(/.*)?$"));
        // mybank
        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mybank)\\.(cn)(:\\d+)?(/.*)?$"));
        // mayibank、zhimaxy
        allowHostUrl
            .add(Pattern
                .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mayibank|zhimaxy)\\.(cn)(:\\d+)?(/.*)?$"));
        // alipay
        allowHostUrl.add(Pattern
            .compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|aliexpress|atpanel|taobaocdn|"
                     + "taojianghu|taojapan|hitao|taohua|tao123|tmall|etao|alitrip|zhifubao|zhifu|alipaydev|alipayobjects|alipay-cloud)\\.(com)"
                     + "(:\\d+)?(/.*)?$"));
        // alibank
        allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alibank)\\.(net)"
                                         + "(:\\d+)?(/.*)?$"));
        // aliimg
        allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(aliimg)\\.(com|net)"
                                         + "(:\\d+)?(/.*)?$"));
        //淘宝org
        allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|koubei)\\.(org)"
                                         + "(:\\d+)?(/.*)?$"));

        //雅虎yahoo
        allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(yahoo)\\.(cn|com\\.cn)"
                                         + "(:\\d+)?(/.*)?$"));
    }

    /**
     * 对指定的重定向目标地址进行安全性检测
     *
     * @param location 目标重定向地址
     * @return RedirectCheckResultEnum 检测结果
     */
    public static RedirectCheckResultEnum doCheck(String location) {
        // The outer catch turns any unexpected Exception into a rejecting verdict, so callers get
        // a result instead of an exception.
        try {
            // 地址为空，拦截
            if (StringUtil.isBlank(location)) {
                LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                    "EmptyRedirectLocation", "pass=false", "重定向目标地址为空");
                return RedirectCheckResultEnum.EmptyRedirectLocation;
            }

            // 存在CRLF注入，拦截
            if (EofCrlfChecker.hasCrlfError(location)) {
                LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                    "CRLFERROR", "pass=false##location=" + location, "存在CRLF注入问题");
                return RedirectCheckResultEnum.CRLFERROR;
            }

            try {
                // 先获取"?"位置，用于单独处理？后的数据，否则会将“/”到“?”之间的“\”按照目录结构处理，从而导致走偏
                // 比如http://host/1/../2?/../../
                // 也可以兼容?后含有#的情况，比如http://host/1?/../#
                int paramStart = location.indexOf("?");
                String checkLocation = location;
                // Only the part before the first '?' is checked. Example: "/home?next=/x" has '?'
                // at index 5, so checkLocation is "/home", which has no scheme and goes to
                // innerRedirectCheck.
                if (paramStart > -1) {
                    checkLocation = StringUtil.substring(location, 0, paramStart);
                }
                // A syntax error such as a space in the path throws URISyntaxException, which the
                // handler below reports as NotValidURI.
                URI uri = new URI(checkLocation);
                String scheme = uri.getScheme();

                // 作为含有域内跳转进行识别处理
                if (scheme == null) {
                    // A missing scheme means a relative reference, and only its '//' form is
                    // refused.
                    return innerRedirectCheck(checkLocation);
                }

                // 针对http,https按照域名白名单去检测，否则按照scheme规则去检测
                return normalRedirectCheck(checkLocation, scheme, uri);
            } catch (URISyntaxException e) {
                // 不合法的URI
                LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                    "NotValidURI", "pass=false##location=" + location + "##exception="
                                   + e.getMessage(), "不合法的URI");
                return RedirectCheckResultEnum.NotValidURI;
            }
        } catch (Exception e) {
            // 捕获到未知异常,记录日志并拦截,此处捕获所有的异常,包括RuntimException
            LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheckExtension",
                "CatchUnknowException", "pass=false##location=" + location + "##exception="
                                        + e.getMessage(), "捕获了未知异常,记录日志并拦截");
            // Unknown failures map to NotValidRedirectLocation, whose isSafe is false.
            return RedirectCheckResultEnum.NotValidRedirectLocation;
        }
    }

    /**
     * 判断是否存在域内跳转
     * 
     * @param location
     * @return 检测结果
     */
    private static RedirectCheckResultEnum innerRedirectCheck(String location) {
        // 对含有“//”跳转地址格式进行拦截，避免绕过
        if (location.startsWith("//")) {
            // A scheme-relative address such as //other.example/p has no scheme but still names a
            // host, so it would leave the site without ever meeting the host patterns.
            LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                "InnerRedirectBypass", "pass=false##location=" + location, "利用域内跳转进行重定向检测绕过");
            return RedirectCheckResultEnum.InnerRedirectBypass;
        } else {
            // Every other scheme-less value, such as "/account/home" or "page.htm", passes, though
            // it is logged at warn level.
            LoggerUtil.formatWarn(logger, "RedirectLocationCheckUtil", "doCheck",
                "ValidRedirectLocation", "pass=true##location=" + location, "允许的重定向目标地址");
            // 直接返回合法的标识
            return RedirectCheckResultEnum.ValidRedirectLocation;
        }
    }

    /**
     * 对带scheme的重定向目标地址进行检测，http/https按Host白名单检测，其余按scheme白名单检测
     * 
     * @param location
     * @return 检测结果
     */
    private static RedirectCheckResultEnum normalRedirectCheck(String location, String scheme,
                                                               URI uri) {

        // 进行http/https之外的scheme检查,判断是否是scheme可信
        if (RedirectLocationCheckUtil.isSchemeAllowed(scheme, schemeList)
            && !StringUtil.equals(scheme, "http") && !StringUtil.equals(scheme, "https")) {
            // Reached only for a scheme in schemeList other than http or https, so listing http or
            // https there does not skip the host patterns. List.contains compares exactly, so case
            // must match.
            LoggerUtil.formatInfo(logger, "RedirectLocationCheckUtil", "doCheck",
                "AllowedSchemeRedirectLocation", "pass=true##location=" + location,
                "允许的scheme重定向目标地址");
            return RedirectCheckResultEnum.AllowedSchemeRedirectLocation;
        }

        // 判断是否是http/https协议，只支持这两种
        if (!StringUtil.equals(scheme, "http") && !StringUtil.equals(scheme, "https")) {
            // With the default empty schemeList, every scheme except http and https, such as ftp
            // or javascript, ends here.
            LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                "NotValidPropotal", "pass=false##location=" + location, "不被允许的协议头");
            return RedirectCheckResultEnum.NotValidPropotal;
        }

        String host = uri.getHost();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        int port = uri.getPort();
        if (port != -1) {
            host += ":" + port;
        }

        // "http:/path" parses with no authority, so its host is blank and it is refused here.
        if (StringUtil.isBlank(host)) {
            LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                "NotValidURI", "pass=false##location=" + location + "##exception=HostIsBlank",
                "不合法的URI");
            return RedirectCheckResultEnum.NotValidURI;
        }

        // host和authorit不允许异常,防止使用特殊字符绕过
        if (StringUtil.isNotBlank(authority) && !StringUtil.equals(authority, host)) {
            LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
                "DifferentAuthorityAndHost", "pass=false##location=" + location
                                             + "##exception=DifferentAuthorityAndHost",
                "利用异常的Host或Authority尝试绕过");
            return RedirectCheckResultEnum.DifferentAuthorityAndHost;
        }
        // 匹配策略：scheme+“://”+host(含端口)+path
        StringBuilder loactionBuilder = new StringBuilder();
        loactionBuilder.append(scheme);
        loactionBuilder.append("://");
        loactionBuilder.append(host);
        loactionBuilder.append(path);
        String matchLocation = loactionBuilder.toString();
        for (Pattern pattern : RedirectLocationCheckUtil.allowHostUrl) {
            // The default patterns are anchored with ^ and $, so find acts as a whole-string match
            // for them. Unanchored patterns set through setWhiteHostList match wherever they are
            // found in the string.
            if (pattern.matcher(matchLocation).find()) {
                return RedirectCheckResultEnum.ValidRedirectLocation;
            }
        }

        // 不是合法的地址
        LoggerUtil.formatError(logger, "RedirectLocationCheckUtil", "doCheck",
            "NotValidRedirectLocation", "pass=false##location=" + location, "不被允许的重定向目标地址");
        return RedirectCheckResultEnum.NotValidRedirectLocation;
    }

    /**
     * 判断scheme是否在支持的列表内
     * 
     * @param scheme
     * @param schemeList
     * @return 存在，返回true
     */
    private static boolean isSchemeAllowed(String scheme, List<String> schemeList) {
        // Null and empty lists both mean that no extra scheme is allowed.
        if (schemeList == null || schemeList.isEmpty()) {
            return false;
        }
        if (schemeList.contains(scheme)) {
            return true;
        }

        return false;
    }

    /**
     * 设置白名单Host匹配规则
     * 
     * @param whiteHostList 白名单规则正则表达式列表
     */
    public static void setWhiteHostList(List<String> whiteHostList) {
        // A null or empty list leaves the current patterns in place rather than clearing them.
        if (whiteHostList == null || whiteHostList.isEmpty()) {
            return;
        }

        // The patterns are compiled into a fresh list. An invalid expression makes Pattern.compile
        // throw PatternSyntaxException before the swap, so the old list stays active.
        List<Pattern> whiteHostUrlPatterns = new ArrayList<Pattern>();
        for (String whiteHost : whiteHostList) {
            // Trimming keeps leading or trailing spaces from becoming literal parts of the
            // expression.
            String whiteHostTrim = StringUtil.trim(whiteHost);
            whiteHostUrlPatterns.add(Pattern.compile(whiteHostTrim));
        }

        allowHostUrl = whiteHostUrlPatterns;
    }

    /**
     * 设置scheme白名单
     * 
     * @param schemeList
     */
    public static void setSchemeList(List<String> schemeList) {
        // The list is stored as passed, not copied, so the caller's later changes to it affect
        // checks. Null is accepted and treated like an empty list.
        RedirectLocationCheckUtil.schemeList = schemeList;
    }
}
