package com.alipay.security.open.redirect;

/**
 * Redirect重定向检测结果
 * 
 */
public enum RedirectCheckResultEnum {

    /**
     * 存在CRLF注入攻击,防护措施:拦截
     */
    CRLFERROR("CRLFERROR", "存在CRLF注入问题", false),

    /**
     * 目标重定向地址为空,防护措施:拦截
     */
    EmptyRedirectLocation("EmptyRedirectLocation", "重定向目标地址为空", false),

    /**
     * 跳转地址不合法,缺少协议头，容易被利用域内重定向进行绕过检查,防护措施:拦截
     */
    InnerRedirectBypass("InnerRedirectBypass", "利用域内跳转进行重定向检测绕过", false),

    /**
     * 非法的URI,防护措施:拦截
     */
    NotValidURI("NotValidURI", "不合法的URI", false),

    /**
     * 不允许的重定向目标地址
     */
    NotValidRedirectLocation("NotValidRedirectLocation", "不被允许的重定向目标地址", false),

    /**
     * 不被允许的协议头
     */
    NotValidPropotal("NotValidPropotal", "不被允许的协议头", false),

    /**
     * host和authorith不同
     */
    DifferentAuthorityAndHost("DifferentAuthorityAndHost", "重定向目标地址的host和authority不同",
            false),
    /**
     * 命中用户自定义的白名单host列表
     */
    MatchWhiteHostList("MatchWhiteHostList", "命中用户自定义的白名单host列表", true),

    /**
     * 允许的重定向目标地址
     */
    ValidRedirectLocation("ValidRedirectLocation", "允许的重定向目标地址", true),

    /**
     * 跳过检查
     */
    SkipRedirectCheck("SkipRedirectCheck", "用户跳过了重定向检测", true),

    /**
     * 允许的协议头
     */
    AllowedSchemeRedirectLocation("AllowedSchemeRedirectLocation", "允许的scheme重定向目标地址",
            true);

    /**
     * errorCode
     */
    String errorCode;

    /**
     * errorMsg
     */
    String errorMsg;

    /**
     * isSafe或其他状态,如检测项后续如增加拒绝状态或者不需要拦截的状态，在此处增加
     */
    boolean isSafe;

    /**
     * 构造函数
     */
    RedirectCheckResultEnum(String errorCode, String errorMsg, boolean safe) {
        // The last argument decides whether a result passes; only MatchWhiteHostList,
        // ValidRedirectLocation, SkipRedirectCheck and AllowedSchemeRedirectLocation pass.
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.isSafe = safe;
    }

    /**
     * Getter method for property <tt>errorCode</tt>.
     *
     * @return property value of errorCode
     */
    public String getErrorCode() {
        // Callers should branch on isSafe rather than on this code, since several results share
        // the same outcome.
        return errorCode;
    }

    /**
     * Getter method for property <tt>errorMsg</tt>.
     *
     * @return property value of errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Setter method for property <tt>errorCode</tt>.
     *
     * @param errorCode value to be assigned to property errorCode
     */
    public void setErrorCode(String errorCode) {
        // Enum constants are JVM-wide singletons, so this change is seen by every caller of this
        // constant from now on.
        this.errorCode = errorCode;
    }

    /**
     * Setter method for property <tt>errorMsg</tt>.
     *
     * @param errorMsg value to be assigned to property errorMsg
     */
    public void setErrorMsg(String errorMsg) {
        // Same as setErrorCode: this changes the message for every user of this constant.
        this.errorMsg = errorMsg;
    }

    /**
     * Getter method for property <tt>isSafe</tt>.
     *
     * @return property value of isSafe
     */
    public boolean isSafe() {
        return isSafe;
    }

    /**
     * Setter method for property <tt>isSafe</tt>.
     *
     * @param isSafe value to be assigned to property isSafe
     */
    public void setSafe(boolean isSafe) {
        // Flipping this changes the pass/block decision for every check that returns this
        // constant, across the whole JVM.
        this.isSafe = isSafe;
    }

}
