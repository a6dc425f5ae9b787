/*
 * Serializable holder of one public string field with a fixed initial text.
 */
package com.Beltemex.model;

import java.io.Serializable;

public class Test implements Serializable {

	private static final long serialVersionUID = -5358933510299721383L;
	public String testtest = "content saved";
	
	
	
}
