package com.Beltemex.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {

	// standard Base64 of the UTF-8 bytes, without line breaks
	public static String encodeString(String s) {
		// NO_WRAP drops the line breaks DEFAULT inserts every 76 characters; s must not be null.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

}
