/*
 * Describes an emoticon image by URL, size and price, turning its stored text values into numbers
 * with fallbacks for missing or malformed text.
 */
package com.zalsatix.model;

import com.zalsatix.eventbrowser.IliActivity;

import java.io.Serializable;

public class Emoticon implements Serializable {
	private String url;
	private String height;
	private String width;
	private String name;
	private String value;
	/**
	 * Both defaults are 40 dp, converted to pixels once when the class loads.
	 */
	private static final int defaultHeight = IliActivity.dpToPixels(40);
	private static final int defaultWidth = IliActivity.dpToPixels(40);
	
	public Emoticon(String url, String height, String width)
	{
		this.height = height;
		this.width = width;
		this.url = url;
	}

	/**
	 * An empty or non-numeric value gives a price of 0, e.g. "abc" yields 0 while "15" yields 15.
	 */
	public int getPrice() {
		if (value==null || value.isEmpty())
			return 0;
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return 0;
		}

	}
	public String getUrl() {
		return url;
	}
	public String getName() {
		return name;
	}
	/**
	 * Despite the name this tests equality, not order: true only when URL, name and parsed price
	 * all match.
	 */
	public boolean compareTo(Emoticon emoticon) {
		if (emoticon.url.equals(url) && emoticon.getName().equals(getName()) && emoticon.getPrice() == getPrice())
			return true;
		else
			return false;
	}
	/**
	 * A missing or non-numeric width falls back to the 40 dp default; getHeight does the same for
	 * height.
	 */
	public int getWidth() {
		if(width==null || width.isEmpty()) {
			return defaultWidth;
		}
		try
		{
			return Integer.parseInt(width);
		}
		catch (Exception e)
		{
			return defaultWidth;
		}
	}
	public int getHeight() {
		if(height==null || height.isEmpty()) {
			return defaultHeight;
		}
		try
		{
			return Integer.parseInt(height);
		}
		catch (Exception e)
		{
			return defaultHeight;
		}
	}
	public void scaleImages() {}


}
