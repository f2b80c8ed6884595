/*
 * Lists the authentication sources, each pairing a display description with a short code.
 */
package com.calnelor.bi.commons.integration.platform;

/**
 * @Description 验证来源枚举
 */
public enum AuthSource {

	BI_LOGIN("自主门户登陆","1"),
	XPLAT("宙斯登陆","2"),
	WX_MINI_PROGRAM("自主门户登陆","3"),
	USER_CENTER("用户中心认证","4"),
	CALNELOR_INTERNAL("票易通内部系统认证","5")

	;

	private String description;
	/**
	 * The code is stored as text, "1" to "5" in declaration order.
	 */
	private String code;

	AuthSource(String description, String code) {
		this.description = description;
		this.code = code;
	}

	public String getDescription(){
		return description;
	}

	public String getCode(){
		return code;
	}
}
