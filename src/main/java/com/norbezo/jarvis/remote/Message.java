/*
 * Holds one server message as filled in by gson; it has no setters, so the field values come only
 * from deserialisation.
 */
package com.norbezo.jarvis.remote;

import java.io.Serializable;

/**
 * A message from the messages server, read by gson: the field names are the JSON keys.
 */
public class Message implements Serializable
{
	/**
	 * Java serialisation matches saved instances to this class by this value.
	 */
	private static final long serialVersionUID = -5178063522940145906L;
	private int id;
	private int type;
	private String title;
	private String text;
	private String url;
	private boolean alwaysShow;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasUrl() {
		// A missing url and an empty one both count as no link.
		return url != null && url.length() > 0;
	}

	/**
	 * Whether the message is shown again on each check, instead of once.
	 */
	public boolean alwaysShow() {
		return alwaysShow;
	}
}
