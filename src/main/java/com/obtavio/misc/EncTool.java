package com.obtavio.misc;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class EncTool {

	private static final String ENCODING = "UTF-8";
	public static String KEY_EASY_XML_EDITOR = "KEY_PLACEHOLDER_EASY_XML_EDITOR";
	private static String KEY_XML_ASSISTANT = "KEY_PLACEHOLDER_XML_ASSISTANT";

	/**
	 * Encrypt or decrypt string.
	 * 
	 * @param plain text
	 * @return encrypted or decrypted, depending on boolean encrypt
	 */
	public static String encryptDecryptEasyXmlEditor(String plain, boolean encrypt) {
		return encryptDecrypt(plain, KEY_EASY_XML_EDITOR, encrypt);
	}

	public static String encryptDecryptXmlAssistant(String plain, boolean encrypt) {
		return encryptDecrypt(plain, KEY_XML_ASSISTANT, encrypt);
	}

	/**
	 * get bytes of string in a specific encoding
	 * 
	 * @param text the text
	 * @return the bytes in the specified encoding
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public static byte[] getBytes(String text) throws UnsupportedEncodingException {
		byte[] bytesNotEncrypted = text.getBytes(ENCODING);
		return bytesNotEncrypted;
	}

	private static String encryptDecrypt(String plain, String key, boolean encrypt) {
		if (plain == null) {
			return null;
		}
		if (encrypt) {
			return encryptBase64(plain, key);
		}
		else {
			return decryptBase64(plain, key);
		}
	}

	/**
	 * Encrypt a text using byte encryption and then code it in Base64
	 * 
	 * @param text
	 * @param key
	 */
	public static String encryptBase64(String text, String key) {
		try {
			byte[] bytesNotEncrypted = text.getBytes(ENCODING);
			byte[] bytesEncrypted = encryptOrDecrypt(bytesNotEncrypted, key, true);
			byte[] bytesBase64 = Base64.getEncoder().encode(bytesEncrypted);

			String base64String = new String(bytesBase64, ENCODING);
			return base64String;
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Decode a text from Base64 and then apply byte decryption
	 * 
	 * @param text
	 * @param key
	 * @return decoded and decrypted text
	 */
	private static String decryptBase64(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] bytesOfText = text.getBytes(ENCODING);
			byte[] bytesNotBase64 = Base64.getDecoder().decode(bytesOfText);
			if (bytesNotBase64 == null) {
				return null;
			}

			byte[] bytesDecrypted = encryptOrDecrypt(bytesNotBase64, key, false);
			if (bytesDecrypted == null) {
				return null;
			}
			String decryptedString = new String(bytesDecrypted, ENCODING);
			return decryptedString;
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Encrypt or decrypt bytes
	 * 
	 * @param key the secret key
	 * @param bytes
	 * @return the encrypted or decrypted bytes
	 */
	public static byte[] encryptOrDecrypt(byte[] bytes, String key, boolean encrypt) {
		if (encrypt) {
			return ByteEncryption.encrypt(bytes, key, ENCODING);
		}
		else {
			return ByteEncryption.decrypt(bytes, key, ENCODING);
		}
	}

}
