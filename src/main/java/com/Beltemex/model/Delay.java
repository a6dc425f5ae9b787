/*
 * Serializable record of one delay notice: title, link, publication date and description, each
 * starting as an empty string. Link and publication date can be set but no getter here reads them
 * back.
 */
package com.Beltemex.model;

import java.io.Serializable;

public class Delay implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title = "";
	private String link = "";
	private String pubDate = "";
	private String description = "";

	public Delay() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
