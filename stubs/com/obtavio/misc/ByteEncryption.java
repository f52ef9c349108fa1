package com.obtavio.misc;

/**
 * Stand-in for the maker's licence library, which cannot be had: its byte cipher is not known, so
 * this encrypts and decrypts nothing and always refuses (EncTool catches the exception and gives
 * null).
 */
public class ByteEncryption {

	public static byte[] encrypt(byte[] bytes, String key, String encoding) {
		throw new UnsupportedOperationException("byte encryption is not available");
	}

	public static byte[] decrypt(byte[] bytes, String key, String encoding) {
		throw new UnsupportedOperationException("byte decryption is not available");
	}
}
