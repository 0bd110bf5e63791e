/*
 * Regex checks for input; null is always invalid. The mobile pattern is 1 followed by ten digits.
 * The email pattern needs a top-level domain of two or more letters.
 */
package com.miveto.voicelove.util;

import java.util.regex.Pattern;

public class ValidateUtil {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** 中国大陆 11 位手机号 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
