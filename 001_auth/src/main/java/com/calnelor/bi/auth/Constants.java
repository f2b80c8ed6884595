package com.calnelor.bi.auth;

public class Constants {

	public static final String JWT_PRIVATE_KEY = "CHANGE_ME_JWT_SIGNING_KEY";

	/**
	 * Claim name holding the user JSON. Encode and decode must use the same name.
	 */
	public static final String JWT_CONTENT_KEY = "JWT_CONTENT_KEY";

}
