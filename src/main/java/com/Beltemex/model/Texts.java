/*
 * Holds a single public static string that any code may reassign.
 */
package com.Beltemex.model;

public class Texts {

	public static String CALL_ENGLISH = "";

}
