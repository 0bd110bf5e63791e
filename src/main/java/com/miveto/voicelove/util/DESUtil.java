/*
 * Encrypts text with DES and returns Base64. A key shorter than 8 UTF-8 bytes makes SecretKeySpec
 * throw IllegalArgumentException.
 */
package com.miveto.voicelove.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class DESUtil {

	/** DES/ECB/PKCS5Padding，密钥为 key 的 UTF-8 前 8 字节，结果为标准 Base64（无换行） */
	public static String encryptDES(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), 0, 8, "DES"));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
