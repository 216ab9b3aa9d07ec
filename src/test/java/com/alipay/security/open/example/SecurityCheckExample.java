/*
 * Runnable walk-through that feeds each check of the library an accepted and a refused input and
 * prints one line per result. It covers CR/LF removal, the CORS check and filter, redirect
 * targets, referer checks and filter, upload suffix and size, the outbound host whitelist, and the
 * HTML, JavaScript and URL escapers. Filters run against Spring mock requests, and each filter
 * result is judged by whether the mock chain was reached.
 */
package com.alipay.security.open.example;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alipay.security.open.common.processor.CrlfProcessUtil;
import com.alipay.security.open.defaultcors.DefaultCorsCheckUtil;
import com.alipay.security.open.defaultcors.DefaultCorsFilter;
import com.alipay.security.open.defaultcors.DefaultCorsHead;
import com.alipay.security.open.redirect.RedirectLocationCheckUtil;
import com.alipay.security.open.referer.RefererAllUriCheckFilter;
import com.alipay.security.open.referer.RefererCheckUtil;
import com.alipay.security.open.securitymultipart.SecurityMultipartCheckUtil;
import com.alipay.security.open.securitymultipart.SecurityMultipartFile;
import com.alipay.security.open.ssrf.SSRFCheckUtil;
import com.alipay.security.open.xssmacro.XssProcessUtil;

/**
 * Calls each check of the library on a good and a refused input and prints what comes back.
 */
public class SecurityCheckExample {

    public static void main(String[] args) throws Exception {
        print("crlf", "a\r\nb", CrlfProcessUtil.doProcess("a\r\nb"));
        print("crlf", "plain", CrlfProcessUtil.doProcess("plain"));

        // The first origin is one the CORS tests accept and the second is not, so the printed flag
        // and origin differ.
        for (String origin : Arrays.asList("https://m.alipay.com", "http://evil.com")) {
            DefaultCorsHead head = DefaultCorsCheckUtil.corsCheck(origin, "/api", null);
            print("cors", origin, head.isVailedOrigin() + " " + head.getOrigin());
        }
        for (String origin : Arrays.asList("https://m.alipay.com", "http://evil.com")) {
            DefaultCorsFilter corsFilter = new DefaultCorsFilter();
            corsFilter.setCharset("UTF-8");
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
            request.addHeader("Origin", origin);
            print("cors filter", origin, filter(corsFilter, request));
        }

        // These cover an absolute URL on a listed host, one on an unlisted host, a scheme-relative
        // //host form and a plain relative path; the tests expect the //host form to be refused
        // and the relative path to pass.
        for (String location : Arrays.asList("https://www.taobao.com/", "http://evil.com/",
            "//evil.com", "/home.htm")) {
            print("redirect", location, RedirectLocationCheckUtil.doCheck(location).toString());
        }

        for (String referer : Arrays.asList("https://www.alipay.com/", "http://evil.com/")) {
            print("referer", referer, String.valueOf(RefererCheckUtil.suffixRefererCheck(referer, "/api/pay.json")));
            // This flag pair is the combination the tests expect to refuse an unlisted referer.
            print("referer annotation", referer,
                String.valueOf(RefererCheckUtil.annotationRefererCheck(referer, "/api/pay.json", false, true)));
            RefererAllUriCheckFilter refererFilter = new RefererAllUriCheckFilter();
            refererFilter.setCharset("UTF-8");
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/pay.json");
            request.addHeader("Referer", referer);
            print("referer filter", referer, filter(refererFilter, request));
        }

        // Upload settings are static, so they are set once before the loop. 1024 * 1024 gives a
        // 1048576-byte limit, far above the 2048-byte files, so only the suffix decides.
        SecurityMultipartCheckUtil.setSafeSuffixList(Arrays.asList(".jpg", ".png"));
        SecurityMultipartCheckUtil.setMaxFileSize(1024 * 1024);
        for (String fileName : Arrays.asList("photo.jpg", "shell.jsp")) {
            SecurityMultipartFile file = new SecurityMultipartFile();
            file.setFileName(fileName);
            file.setCheckUri("/upload.htm");
            file.setFileSize(2048);
            print("upload", fileName, String.valueOf(SecurityMultipartCheckUtil.doCheck(file)));
        }

        // A listed API host and a loopback address; only the listed host is expected to pass.
        for (String url : Arrays.asList("https://api.partner.example/v1", "http://127.0.0.1/admin")) {
            print("ssrf", url,
                String.valueOf(SSRFCheckUtil.checkHostWhiteList(url, Collections.singletonList("api.partner.example"))));
        }

        print("html escape", "<b>\"x\"</b>", XssProcessUtil.htmlEscape("<b>\"x\"</b>"));
        print("javascript escape", "';alert(1)//", XssProcessUtil.javascriptEscape("';alert(1)//"));
        print("url escape", "http://a.example/?q=<x>", XssProcessUtil.urlEscape("http://a.example/?q=<x>"));
        print("url escape", "javascript:alert(1)", XssProcessUtil.urlEscape("javascript:alert(1)"));
    }

    /**
     * Runs one filter on a fresh response and chain and sums up the outcome: blocked, with the
     * body the filter wrote, or passed, with the Access-Control-Allow-Origin value when the filter
     * set one.
     */
    private static String filter(javax.servlet.Filter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        String allowOrigin = response.getHeader("Access-Control-Allow-Origin");
        // The mock chain records a request only when the filter called it, so null means the
        // filter stopped the request.
        if (chain.getRequest() == null) {
            return "blocked, body=" + response.getContentAsString();
        }
        return allowOrigin == null ? "passed" : "passed, Access-Control-Allow-Origin=" + allowOrigin;
    }

    private static void print(String job, String input, String output) {
        // CR and LF are shown as \r and \n so each result stays on one output line.
        System.out.println(job + ": " + input.replace("\r", "\\r").replace("\n", "\\n") + " -> " + output);
    }
}
