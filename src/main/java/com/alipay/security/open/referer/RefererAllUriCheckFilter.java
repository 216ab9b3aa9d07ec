/*
 * Resolves each request's lookup path, asks the static RefererCheckUtil whether the request's
 * referer header is acceptable for that path, and either continues the chain or answers with a
 * JSON error body. The setters forward whitelist and switch values into RefererCheckUtil's static
 * fields, so all filter instances and any direct caller of the utility share one configuration;
 * only charset and errorMsg are held per instance.
 */
package com.alipay.security.open.referer;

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

import org.springframework.web.util.UrlPathHelper;

/**
 * RefererAllUriCheckFilter 用于拦截所有uri的referer信息
 */
public class RefererAllUriCheckFilter implements Filter {

    private String                charset  = null;

    // 异重定向返回错误信息
    private String                errorMsg = "{\"stat\":\"fail\",\"msg\":\"RefererCheckFailed\"}";

    private UrlPathHelper         urlPathHelper = new UrlPathHelper();

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * 校验来源url的方法
     * 
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = urlPathHelper.getLookupPathForRequest(request);
        // doCheck returns false only when the referer fails and isDeny is set, so every other
        // outcome reaches the chain.
        if (RefererCheckUtil.doCheck(request, uri)) {
            filterChain.doFilter(servletRequest, servletResponse);// 验证通过过滤器继续执行
        } else {
            // 返回错误信息
            response.setCharacterEncoding(charset);
            response.setContentType("application/json");
            // The chain is not invoked here, so the target never runs and errorMsg is the whole
            // response body.
            response.getWriter().write(errorMsg);
        }
    }
    public void destroy() {
    }

    /**
     * Replaces all built-in host patterns with patterns compiled from these strings, so each entry
     * must be a full regular expression, not a bare host name.
     */
    public void setWhiteList(List<String> whiteList) {
    	RefererCheckUtil.setAllowHostUrl(whiteList);
    }

    public void setRefererHostWhiteList(List<String> refererHostWhiteList) {
    	RefererCheckUtil.setRefererHostWhiteList(refererHostWhiteList);
    }

    /**
     * Entries are appended to the utility's existing URL whitelist rather than replacing it.
     */
    public void setUrlWhiteList(List<String> urlWhiteList) {
    	RefererCheckUtil.setUrlWhiteList(urlWhiteList);
    }

    public void setCustomJsonSuffixList(List<String> customJsonSuffixList) {
    	RefererCheckUtil.setCustomJsonSuffixList(customJsonSuffixList);
    }

    public void setCheckSuffix(boolean checkSuffix) {
    	RefererCheckUtil.setCheckSuffix(checkSuffix);
    }

    public void setIsEnalbe(boolean isEnalbe) {
    	RefererCheckUtil.setIsEnalbe(isEnalbe);
    }

    public void setIsDeny(boolean isDeny) {
    	RefererCheckUtil.setIsDeny(isDeny);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
