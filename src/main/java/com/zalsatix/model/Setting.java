/*
 * Serializable settings entry that is only read through getters. Unset Boolean flags fall back to
 * defaults: false for showing on registration and for skipping answered items, and true for hiding
 * from the toolbar.
 */
package com.zalsatix.model;

import java.io.Serializable;

public class Setting implements Serializable {
	private String title;
	private String url;
	private String linkToId;
	private Boolean showOnReg;
	private Boolean skipAlreadyAnswered;
	private String icon;
	private boolean navBarButton;
	private Boolean hideFromToolbar;

	public String getTitle() {
        return title;
    }

	public String getUrl() {
		return url;
	}

	public String getLinkToId() {
		return linkToId;
	}

	public boolean showOnRegistration() {
		return showOnReg == null ? false : showOnReg;
	}

	public boolean isSkipAlreadyAnswered() {
		return skipAlreadyAnswered == null ? false : skipAlreadyAnswered;
	}

	public String getIcon() {
		// Rewrites the field itself, so the prefix is added once; later calls see the full URL and
		// return it unchanged.
		if (icon != null && icon.startsWith("/img/")) {
			icon = "http://www.tilehost.example" + icon;
		}

		return icon;
	}

	public boolean isNavBarButton() {
		return navBarButton;
	}

	public boolean hideFromToolbar() {
		return hideFromToolbar == null ? true : hideFromToolbar;
	}
}
