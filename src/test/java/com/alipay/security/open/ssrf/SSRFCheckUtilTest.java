/*
 * Pins the outbound host whitelist check for string and URI inputs.
 */
package com.alipay.security.open.ssrf;

import static com.alipay.security.open.ssrf.SSRFCheckUtil.checkHostWhiteList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.URI;
import org.junit.Test;

public class SSRFCheckUtilTest {

    private static final List<String> WHITE_LIST = Arrays.asList("api.partner.example");

    @Test
    public void onlyListedHostsPass() throws Exception {
        // Path and query do not affect a listed host.
        assertTrue(checkHostWhiteList("https://api.partner.example/v1?q=1", WHITE_LIST));
        // The URI form with a mixed-case host passes, so the host comparison ignores case.
        assertTrue(checkHostWhiteList(new URI("http://API.Partner.Example/", false), WHITE_LIST));
        assertFalse(checkHostWhiteList("http://127.0.0.1/", WHITE_LIST));
    }

    @Test
    public void port8080EmptyListBlankAndRelativeUrlAreBlocked() {
        // A listed host on port 8080 is refused, as are an empty or null whitelist, blank input
        // and a relative URL with no host.
        assertFalse(checkHostWhiteList("http://api.partner.example:8080/", WHITE_LIST));
        assertFalse(checkHostWhiteList("http://api.partner.example/", Collections.<String> emptyList()));
        assertFalse(checkHostWhiteList("http://api.partner.example/", (List<String>) null));
        assertFalse(checkHostWhiteList(" ", WHITE_LIST));
        assertFalse(checkHostWhiteList("/v1/data", WHITE_LIST));
    }
}
