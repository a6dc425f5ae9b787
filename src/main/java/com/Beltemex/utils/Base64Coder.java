package com.Beltemex.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Coder {

	// standard Base64 of the UTF-8 bytes, without line breaks
	public static String encodeString(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

}
