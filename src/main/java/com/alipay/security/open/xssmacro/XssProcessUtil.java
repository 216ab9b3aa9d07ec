/*
 * Routes HTML and JavaScript escaping to FastEntities and URL escaping to
 * URLRebuilder.rebuilder_strict, which returns an empty string for a refused URL.
 */
package com.alipay.security.open.xssmacro;

public class XssProcessUtil {

	public static String htmlEscape(String input) {
		return FastEntities.HTML40.escape(input);
	}
	
	public static String javascriptEscape(String input) {
		return FastEntities.escapeJavaScript(input);
	}
	
	public static String urlEscape(String input) {
		return URLRebuilder.rebuilder_strict(input);
	}
}
