/*
 * Servlet filter that applies DefaultCorsCheckUtil to each request. Requests without an Origin
 * pass straight through, requests with a rejected origin get the error body and stop, and accepted
 * ones get CORS response headers before continuing down the chain. Its setters forward
 * configuration to the utility's static fields, so every filter instance shares the same allow
 * lists, methods, headers and credentials, while charset and errorMsg belong to each instance.
 */
package com.alipay.security.open.defaultcors;

import com.alipay.security.open.common.log.SecurityLoggerFactory;
import com.alipay.security.open.common.processor.CrlfProcessUtil;
import com.alipay.security.open.common.string.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * 默认跨域解决方案过滤器
 *
 */
public class DefaultCorsFilter implements Filter {

	private final Logger logger = SecurityLoggerFactory.getLogger(DefaultCorsFilter.class);

	private String charset;
	/**
	 * Body written when an origin is rejected; it can be replaced through setErrorMsg.
	 */
	private String errorMsg = "{\"stat\":\"fail\",\"msg\":\"InvaildOrigin\"}";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		DefaultCorsHead defaultCorsHead = DefaultCorsCheckUtil.doCheck(request);

		/* 不存在origin，直接放行 */
		if (defaultCorsHead == null) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		/* origin不合规，返回错误提示 */
		if (!defaultCorsHead.isVailedOrigin()) {
			// The chain is not continued, so the target never sees a rejected request; no status
			// is set, so the container's default status is sent with this body.
			response.setCharacterEncoding(charset);
			response.setContentType("application/json");
			response.getWriter().write(errorMsg);
			return;
		}

		/* origin合规， 设置跨域 */
		if (StringUtil.isNotBlank(defaultCorsHead.getOrigin())) {
			// Each value passes through CRLF stripping so a configured or echoed string cannot
			// split into extra header lines.
			response.setHeader("Access-Control-Allow-Origin", CrlfProcessUtil.doProcess(defaultCorsHead.getOrigin()));
			response.setHeader("Access-Control-Allow-Credentials", CrlfProcessUtil.doProcess(defaultCorsHead.getCredentials()));
			if (StringUtil.isNotBlank(defaultCorsHead.getMethods())) {
				response.setHeader("Access-Control-Allow-Methods", CrlfProcessUtil.doProcess(defaultCorsHead.getMethods()));
			}
			if (StringUtil.isNotBlank(defaultCorsHead.getHeads())) {
				response.setHeader("Access-Control-Allow-Headers", CrlfProcessUtil.doProcess(defaultCorsHead.getHeads()));
				// The same header list is sent as the exposed headers, so client scripts can read
				// those response headers too.
				response.setHeader("Access-Control-Expose-Headers", CrlfProcessUtil.doProcess(defaultCorsHead.getHeads()));
			}
		}

		// Accepted cross-origin requests, preflight OPTIONS ones included, continue down the chain
		// after the headers are set.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * 设置信任的源站
	 *
	 */
	public void setWhiteList(List<String> whiteList) {
		// Replaces the default origin patterns rather than adding to them; each entry is a full
		// regular expression.
		DefaultCorsCheckUtil.setAllowHostUrl(whiteList);
	}

	/**
	 * 设置补充白名单列表，仅用于配置额外的访问白名单主机，白名单主机要加上正则转义规则， 自动匹配http和https 以及支持子域名匹配
	 *
	 */
	public void setWhiteHostList(List<String> whiteHostList) {
		DefaultCorsCheckUtil.setWhiteHostList(whiteHostList);
	}

	/**
	 * 设置支持的服务方法
	 *
	 */
	public void setCustomMethods(String customMethods) {
		DefaultCorsCheckUtil.setCustomMethods(customMethods);
	}

	/**
	 * 设置支持的请求头
	 *
	 */
	public void setCustomHeads(String customHeads) {
		DefaultCorsCheckUtil.setCustomHeads(customHeads);
	}

	/**
	 * 设置支持的cookie携带属性，作为Access-Control-Allow-Credentials响应头的值
	 *
	 */
	public void setCustomCredentials(String customCredentials) {
		DefaultCorsCheckUtil.setCustomCredentials(customCredentials);
	}

	/**
	 * 设置响应的编码格式
	 *
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * 设置跨域失败时提示
	 *
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public void destroy() {

	}
}
