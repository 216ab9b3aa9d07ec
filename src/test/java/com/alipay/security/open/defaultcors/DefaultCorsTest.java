/*
 * Drives the CORS origin check through its request, header-map and direct-origin entry points and
 * through the servlet filter. The check reads static settings, so several tests put changed host
 * patterns or custom headers back afterwards, by reflection or in finally blocks, to keep later
 * tests on the built-in list.
 */
package com.alipay.security.open.defaultcors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DefaultCorsTest {

	private static DefaultCorsHead check(String origin) {
		return DefaultCorsCheckUtil.corsCheck(origin, "/api", null);
	}

	@Test
	public void originIsCheckedAgainstTheBuiltInList() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
		// The path and port in the header show that the returned origin keeps scheme, host and
		// port and drops the path.
		request.addHeader("Origin", "https://a.b.taobao.com:8443/x");
		DefaultCorsHead head = DefaultCorsCheckUtil.doCheck(request);
		assertTrue(head.isVailedOrigin());
		assertEquals("https://a.b.taobao.com:8443", head.getOrigin());
		assertEquals("OPTIONS,HEAD,GET,POST,PUT,DELETE,TRACE", head.getMethods());
		assertEquals("false", head.getCredentials());

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Origin", "http://evil.com");
		assertFalse(DefaultCorsCheckUtil.doCheck(headers, "/api").isVailedOrigin());
		// An empty header map, or a request with no Origin header, gives null rather than a
		// refused result.
		assertNull(DefaultCorsCheckUtil.doCheck(new HashMap<String, String>(), "/api"));
		assertNull(DefaultCorsCheckUtil.doCheck(new MockHttpServletRequest("GET", "/api")));
	}

	@Test
	public void originMustBeAnHttpUriWithAHost() {
		// An origin must use http or https, name a host and parse as a URI; in the last case the
		// space breaks parsing.
		assertFalse(check("ftp://www.taobao.com").isVailedOrigin());
		assertFalse(check("javascript:alert(1)").isVailedOrigin());
		assertFalse(check("http://www.taobao.com/a b").isVailedOrigin());
	}

	@Test
	public void whiteHostListAddsHostsWithTheirSubdomains() {
		// The padded entry is trimmed and admits the host with any subdomain and port.
		// partnerXexample is refused, so the dot matches only a dot, and the built-in hosts still
		// pass.
		DefaultCorsCheckUtil.setWhiteHostList(Arrays.asList(" partner.example "));
		assertEquals("https://www.partner.example:444", check("https://www.partner.example:444").getOrigin());
		assertFalse(check("https://partnerXexample").isVailedOrigin());
		assertTrue(check("https://www.taobao.com").isVailedOrigin());
	}

	@Test
	public void allowHostUrlReplacesTheBuiltInList() throws Exception {
		// setAllowHostUrl replaces the private static pattern list, so the original list is read
		// by reflection first and written back in finally.
		Field field = DefaultCorsCheckUtil.class.getDeclaredField("allowHostUrl");
		field.setAccessible(true);
		Object builtIn = field.get(null);
		try {
			DefaultCorsCheckUtil.setAllowHostUrl(Arrays.asList("^https://only\\.example$"));
			assertTrue(check("https://only.example").isVailedOrigin());
			assertFalse(check("https://www.taobao.com").isVailedOrigin());
		} finally {
			field.set(null, builtIn);
		}
	}

	@Test
	public void starHeadsEchoTheRequestedHeaders() {
		// With no custom headers set, getHeads is empty even when headers are requested.
		assertEquals("", DefaultCorsCheckUtil.corsCheck("https://www.taobao.com", "/api", "X-A").getHeads());
		DefaultCorsCheckUtil.setCustomHeads("*");
		try {
			// With "*", the requested header list is echoed; when none are requested (null), the
			// value stays "*".
			assertEquals("X-A,X-B", DefaultCorsCheckUtil.corsCheck("https://www.taobao.com", "/api", "X-A,X-B").getHeads());
			assertEquals("*", check("https://www.taobao.com").getHeads());
		} finally {
			DefaultCorsCheckUtil.setCustomHeads("");
		}
	}

	@Test
	public void filterPassesSetsHeadersOrBlocksByOrigin() throws Exception {
		DefaultCorsFilter filter = new DefaultCorsFilter();
		filter.setCharset("UTF-8");

		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		// With no Origin header, the chain still runs and no CORS headers are written.
		filter.doFilter(new MockHttpServletRequest("GET", "/api"), response, chain);
		assertNotNull(chain.getRequest());
		assertNull(response.getHeader("Access-Control-Allow-Origin"));

		MockHttpServletRequest refused = new MockHttpServletRequest("GET", "/api");
		refused.addHeader("Origin", "http://evil.com");
		response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		filter.doFilter(refused, response, chain);
		// A null request on the chain means the filter stopped the call and wrote the JSON refusal
		// itself.
		assertNull(chain.getRequest());
		assertEquals("{\"stat\":\"fail\",\"msg\":\"InvaildOrigin\"}", response.getContentAsString());

		MockHttpServletRequest allowed = new MockHttpServletRequest("OPTIONS", "/api");
		allowed.addHeader("Origin", "https://m.alipay.com");
		response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		// Custom headers on the filter appear in both Allow-Headers and Expose-Headers; they are
		// cleared in finally so the setting does not reach other tests.
		filter.setCustomHeads("X-Token");
		try {
			filter.doFilter(allowed, response, chain);
		} finally {
			filter.setCustomHeads("");
		}
		assertNotNull(chain.getRequest());
		assertEquals("https://m.alipay.com", response.getHeader("Access-Control-Allow-Origin"));
		assertEquals("false", response.getHeader("Access-Control-Allow-Credentials"));
		assertEquals("OPTIONS,HEAD,GET,POST,PUT,DELETE,TRACE", response.getHeader("Access-Control-Allow-Methods"));
		assertEquals("X-Token", response.getHeader("Access-Control-Allow-Headers"));
		assertEquals("X-Token", response.getHeader("Access-Control-Expose-Headers"));
	}
}
