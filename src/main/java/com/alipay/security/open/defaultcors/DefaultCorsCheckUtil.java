/*
 * Decides whether a cross-origin request may be answered and builds the response header values for
 * it, holding all configuration in static fields shared by every caller. Both doCheck overloads
 * read the Origin and Access-Control-Request-Headers values and return null when Origin is blank.
 * Otherwise corsCheck fills a DefaultCorsHead with the configured credentials, methods and headers
 * and normalizes the origin through formatOrigin. It marks the origin valid only if the raw origin
 * matches the supplementary host pattern or one of the allowHostUrl patterns. The static setters
 * replace or build that configuration, so they take effect for every check made after they run.
 */
package com.alipay.security.open.defaultcors;

import com.alipay.security.open.common.log.LoggerUtil;
import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.string.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * 默认跨域解决方案访问白名单控制工具
 *
 */
public class DefaultCorsCheckUtil {

	private static final Logger logger = SecurityLoggerFactory.getLogger(DefaultCorsCheckUtil.class);

	/**
	 * Default origin patterns, each anchored and allowing http or https, any chain of lowercase
	 * subdomains, an optional port and an optional path; setAllowHostUrl replaces this whole list
	 * rather than adding to it.
	 */
	private static List<Pattern> allowHostUrl = new ArrayList<Pattern>();
	private static List<String> whiteHostList = new ArrayList<String>();
	/**
	 * Built by setWhiteHostList and consulted before allowHostUrl; it stays null until a non-empty
	 * host list is supplied.
	 */
	private static Pattern whiteOriginPattern;
	/**
	 * Default Access-Control-Allow-Methods value; if it is set blank, corsCheck leaves
	 * DefaultCorsHead at its own default methods.
	 */
	private static String customMethods = "OPTIONS,HEAD,GET,POST,PUT,DELETE,TRACE";
	/**
	 * Empty means no allowed-headers value is produced; "*" makes getAllowHeaders echo the
	 * request's Access-Control-Request-Headers instead.
	 */
	private static String customHeads = "";
	private static String customCredentials = "false";

	static {
		allowHostUrl.add(Pattern
				.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|alibaba|alibaba-inc|alipay-inc|aliloan|koubei|alimama)\\.(com|net|cn|com\\.cn)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(1688|alibado|alisoft)\\.(com|cn|com\\.cn)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|zmxy|zhimaxy|mayibank)\\.(net|com\\.cn)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mybank)\\.(cn)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(mayibank|zhimaxy)\\.(cn)(:\\d+)?(/.*)?$"));
		allowHostUrl
				.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alipay|aliexpress|atpanel|taobaocdn|taojianghu|taojapan|"
						+ "hitao|taohua|tao123|tmall|etao|alitrip|zhifubao|zhifu|alipaydev|alipayobjects|alipay-cloud)\\.(com)"
						+ "(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(alibank)\\.(net)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(aliimg)\\.(com|net)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(taobao|koubei)\\.(org)(:\\d+)?(/.*)?$"));
		allowHostUrl.add(Pattern.compile("^http(s)?://([a-z0-9_\\-]+\\.)*(yahoo)\\.(cn|com\\.cn)(:\\d+)?(/.*)?$"));

	}

	/**
	 * 跨域校验工具入口
	 *
	 */
	public static DefaultCorsHead doCheck(HttpServletRequest request) {

		/* Origin字段不能为空 */
		String origin = request.getHeader("Origin");

		/* 自定义请求头白名单 */
		String requestHeaders = request.getHeader("Access-Control-Request-Headers");

		/* uri */
		String uri = request.getRequestURI();

		// A missing or blank Origin returns null, which the filter treats as a request to pass
		// through untouched.
		if (StringUtil.isBlank(origin)) {
			return null;
		}

		return corsCheck(origin, uri, requestHeaders);
	}

	/**
	 * 跨域校验工具入口
	 *
	 */
	public static DefaultCorsHead doCheck(Map<String, String> requestHeadMap, String uri) {

		/* Origin字段不能为空 */
		String origin = requestHeadMap.get("Origin");

		/* 自定义请求头白名单 */
		String requestHeaders = requestHeadMap.get("Access-Control-Request-Headers");

		// The map lookup uses the exact key, so a header stored under another case such as
		// "origin" counts as missing and yields null.
		if (StringUtil.isBlank(origin)) {
			return null;
		}

		return corsCheck(origin, uri, requestHeaders);
	}

	/**
	 * 跨域校验
	 *
	 */
	public static DefaultCorsHead corsCheck(String origin, String uri, String requestHeaders) {

		/* 初始化跨域head */
		DefaultCorsHead defaultCorsHead = new DefaultCorsHead();
		/* 设置自定义Credentials */
		defaultCorsHead.setCredentials(customCredentials);

		/* 设置自定义Methods */
		if (StringUtil.isNotBlank(customMethods)) {
			// Header fields are filled before the origin check, so even a rejected result carries
			// them, though the filter only emits them for accepted origins.
			defaultCorsHead.setMethods(customMethods);
		}

		/* 设置自定义Heads */
		String allowControllerHeaders = getAllowHeaders(requestHeaders);
		if (StringUtil.isNotBlank(allowControllerHeaders)) {
			defaultCorsHead.setHeads(allowControllerHeaders);
		}

		/* origin是否规范uri */
		String formatedOrigin = formatOrigin(origin, uri);
		// Malformed or non-http(s) origins are rejected here, before any pattern is tried.
		if (StringUtil.isBlank(formatedOrigin)) {
			defaultCorsHead.setIsVailedOrigin(false);
			return defaultCorsHead;
		}

		/* 如果配置了补充白名单列表，优先使用这些列表，如果匹配通过，直接返回 */
		if (whiteOriginPattern != null && whiteOriginPattern.matcher(origin).find()) {
			defaultCorsHead.setOrigin(formatedOrigin);
			return defaultCorsHead;
		}

		/* 检测是否符合allowHostUrl，是，符合跨域规范允许访问 */
		for (Pattern pattern : allowHostUrl) {
			if (pattern.matcher(origin).find()) {
				defaultCorsHead.setOrigin(formatedOrigin);
				return defaultCorsHead;
			}
		}

		/* 不存在，禁止访问，返回 */
		LoggerUtil.formatError(logger, DefaultCorsCheckUtil.class.getSimpleName(), "corsCheck", "InvaildOrigin",
				"pass=" + false + "##origin=" + origin + "##uri=" + uri, "当前origin不匹配系统允许的跨域白名单，阻断当前请求！");
		// Reaching this point means no pattern matched; the invalid flag makes the filter answer
		// with its error body.
		defaultCorsHead.setIsVailedOrigin(false);
		return defaultCorsHead;
	}

	/**
	 * 验证Origin
	 *
	 */
	private static String formatOrigin(String origin, String uri) {
		URI originUri;
		try {
			originUri = new URI(origin);
			String scheme = originUri.getScheme();
			String host = originUri.getHost();
			String formatedOrigin = scheme + "://" + host + (originUri.getPort() == -1 ? "" : ":" + originUri.getPort());

			// A value such as "null" parses as a relative URI with no scheme or host, so it is
			// rejected here.
			if (StringUtil.isBlank(scheme) || StringUtil.isBlank(host)) {
				LoggerUtil.formatError(logger, DefaultCorsCheckUtil.class.getSimpleName(), "formatOrigin", "InvaildOrigin",
						"pass=" + false + "##origin=" + origin + "##uri=" + uri, "当前origin不是一个正常的uri，阻断当前请求！");
				return null;
			}

			// Any other scheme, such as ftp or file, falls through to the rejection below.
			if (StringUtil.equals(scheme, "http") || StringUtil.equals(scheme, "https")) {
				return formatedOrigin;
			}

			LoggerUtil.formatError(logger, DefaultCorsCheckUtil.class.getSimpleName(), "formatOrigin", "InvaildOrigin",
					"pass=" + false + "##origin=" + origin + "##uri=" + uri, "当前origin不是一个正常的uri，阻断当前请求！");
			return null;
		} catch (URISyntaxException e) {
			// Syntax errors, for example a space inside the origin, are logged and treated like
			// any other invalid origin.
			LoggerUtil.formatError(logger, DefaultCorsCheckUtil.class.getSimpleName(), "formatOrigin", "InvaildOrigin",
					"pass=" + false + "##origin=" + origin + "##uri=" + uri, "当前origin不是一个正常的uri，阻断当前请求！");
			return null;
		}
	}

	/**
	 * 验证请求头
	 *
	 */
	private static String getAllowHeaders(String requestHeaders) {
		// The requested headers are echoed only under the wildcard setting; with "*" but no
		// requested headers, the literal "*" is returned.
		if (StringUtil.equals(customHeads, "*") && StringUtil.isNotBlank(requestHeaders)) {
			return requestHeaders;
		}
		return customHeads;
	}

	/**
	 * 注入白名单资源，使用bean形式注入时使用
	 *
	 */
	public static void setAllowHostUrl(List<String> allowHostUrl) {
		// Each entry is trimmed and compiled as a full regular expression. A bad pattern throws
		// PatternSyntaxException before the static list is swapped, which leaves the previous list
		// in place.
		List<Pattern> allowHostUrlPatterns = new ArrayList<Pattern>();
		for (String allowHost : allowHostUrl) {
			allowHost = StringUtil.trim(allowHost);
			allowHostUrlPatterns.add(Pattern.compile(allowHost));
		}
		DefaultCorsCheckUtil.allowHostUrl = allowHostUrlPatterns;
	}

	/**
	 * 设置补充白名单列表，仅用于配置额外的访问白名单主机，白名单主机要加上正则转义规则， 自动匹配http和https 以及支持子域名匹配
	 *
	 */
	public static void setWhiteHostList(List<String> whiteHostList) {

		// Null or empty input keeps any previously built supplementary pattern.
		if (whiteHostList == null || whiteHostList.isEmpty()) {
			return;
		}

		StringBuilder whiteHostRex = new StringBuilder();
		whiteHostRex.append("^http(s)?://([a-z0-9_\\-]+\\.)*(");
		for (String completeWhiteHost : whiteHostList) {
			// Unescaped dots become "\." so they match only a literal dot, while already escaped
			// dots are left alone; "a.test" becomes "a\.test".
			String completeWhiteHostTrim = StringUtil.trim(completeWhiteHost).replaceAll("(?<!\\\\)\\.", "\\\\.");
			// Repeated calls append to this shared list, whereas the pattern below is rebuilt from
			// this call's entries only.
			DefaultCorsCheckUtil.whiteHostList.add(completeWhiteHostTrim);
			whiteHostRex.append(completeWhiteHostTrim);
			whiteHostRex.append("|");
		}
		/* 删除最后一个| */
		whiteHostRex.deleteCharAt(whiteHostRex.length() - 1);
		whiteHostRex.append(")(:\\d+)?(/.*)?$");
		// With hosts "a.test" and "b.test" the result is
		// ^http(s)?://([a-z0-9_\-]+\.)*(a\.test|b\.test)(:\d+)?(/.*)?$, accepting either scheme,
		// any subdomains, a port and a path.
		whiteOriginPattern = Pattern.compile(whiteHostRex.toString());
	}

	/**
	 * 注入配置的支持方法，使用bean形式注入时使用
	 *
	 */
	public static void setCustomMethods(String customMethods) {
		DefaultCorsCheckUtil.customMethods = customMethods;
	}

	/**
	 * 注入配置的支持请求头，使用bean形式注入时使用
	 *
	 */
	public static void setCustomHeads(String customHeads) {
		DefaultCorsCheckUtil.customHeads = customHeads;
	}

	/**
	 * 注入配置的cookie携带属性
	 *
	 */
	public static void setCustomCredentials(String customCredentials) {
		// The string is stored unchecked and sent verbatim as the Access-Control-Allow-Credentials
		// value.
		DefaultCorsCheckUtil.customCredentials = customCredentials;
	}
}
