/*
 * Mutable holder passed from DefaultCorsCheckUtil to DefaultCorsFilter, carrying the origin to
 * allow, the methods, credentials and header values, and whether the origin passed the check. A
 * fresh instance counts as valid, with methods "GET,POST" and empty heads until corsCheck
 * overrides them.
 */
package com.alipay.security.open.defaultcors;

/**
 * 默认跨域解决方案响应头
 *
 */
public class DefaultCorsHead {

	/* 允许访问的origin */
	private String origin;

	/* 支持的请求方法 */
	private String methods = "GET,POST";

	/* 是否客户端支持携带cookies */
	private String credentials;

	/* 自定义的需要的头 */
	private String heads = "";

	/* 该请求的Origin请求头是否合法 */
	private boolean isVailedOrigin = true;

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getMethods() {
		return methods;
	}

	public void setMethods(String methods) {
		this.methods = methods;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public String getHeads() {
		return heads;
	}

	public void setHeads(String heads) {
		this.heads = heads;
	}

	public boolean isVailedOrigin() {
		return isVailedOrigin;
	}

	public void setIsVailedOrigin(boolean isVailedOrigin) {
		this.isVailedOrigin = isVailedOrigin;
	}

}
