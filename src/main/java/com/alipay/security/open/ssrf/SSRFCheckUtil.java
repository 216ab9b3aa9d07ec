/*
 * Checks a target URL against a host whitelist and returns true only when the URL parses, its host
 * is listed and its port is not 8080. The String overload parses the text with convent2Uri and
 * hands the result, possibly null, to the URI overload. That overload logs each pass or refusal.
 */
package com.alipay.security.open.ssrf;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.util.List;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.slf4j.Logger;

public class SSRFCheckUtil {
    
    private static final Logger logger = SecurityLoggerFactory.getLogger(SSRFCheckUtil.class);
    
    /**
     * 
     * @param uri  要检测的目标url
     * @param hostWhiteList 基于URL对象的域名白名单
     * @return
     */
    public static boolean checkHostWhiteList(URI uri, List<String> hostWhiteList) {
        // getHost can throw URIException, which the catch below turns into a refusal.
        try {
            // 未配置白名单时
            if (null == hostWhiteList || hostWhiteList.isEmpty()) {
                LoggerUtil.formatError(logger, "SSRFCheckUtil", "checkHostWhiteList",
                    "HostWhiteListEmpty",
                    "pass=flase" + "##" + "uriHost=" + (null == uri ? null : uri.getHost()),
                    "使用了基于域名白名单的ssrf检测方案，但是白名单列表为空，阻断业务!");
                return false;
            }
            // 解析uri失败时
            if (null == uri) {
                LoggerUtil.formatError(logger, "SSRFCheckUtil", "checkHostWhiteList", "UriNull",
                    "pass=false", "业务白名单匹配成功,阻断业务!");
                return false;
            }
            // url对象中的host不在白名单列表时返回false
            if (null == uri.getHost() || !hostWhiteList.contains(uri.getHost().toLowerCase())) {
                return false;
            }
            // 针对8080端口返回false
            if (uri.getPort() == 8080) {
                LoggerUtil.formatError(logger, "SSRFCheckUtil", "checkHostWhiteList",
                    "WhiteListUsingNotAllowPorts",
                    "pass=false" + "##" + "uriHost=" + uri.getHost(), "业务期望请求8080端口,阻断业务!");
                return false;
            }
            LoggerUtil.formatInfo(logger, "SSRFCheckUtil", "checkHostWhiteList", "UrlMatchWhiteList",
                "pass=true" + "##" + "uriHost=" + uri.getHost(), "业务白名单匹配成功,放行业务!");
            return true;
        } catch (URIException e) {
            LoggerUtil.formatError(logger, "SSRFCheckUtil", "checkHostWhiteList",
                "WhiteListMatchException", "pass=false" + "##" + "url=" + uri.toString(),
                "白名单匹配出现异常,阻断业务!");
            return false;
        }
    }

    /**
     * 
     * @param uriString  要检测的目标url字符串
     * @param hostWhiteList 域名白名单
     * @return
     */
    public static boolean checkHostWhiteList(String uriString, List<String> hostWhiteList) {
        URI uri = convent2Uri(uriString);
        return checkHostWhiteList(uri, hostWhiteList);
    }

    /**
     * Returns null for blank input or for any exception while parsing, which the URI overload then
     * refuses. The false flag tells the URI constructor the string is not yet escaped.
     */
    private static URI convent2Uri(String uri) {
        try {
            if (StringUtil.isBlank(uri)) {
                return null;
            }
            return new URI(uri, false);
        } catch (Exception e) {
            return null;
        }
    }

}
