package com.telvatra.photolocker.support;

import java.util.ArrayList;

/**
 * One folder of the gallery or of PhotoLocker: its name, the path its photos came from, and the
 * photos (full paths in the gallery, listed names such as "IMG_1.png" in PhotoLocker).
 */
public class FolderPojo {
	public String foldername = "";
	public String Originalpath = "";
	public ArrayList<String> photos = new ArrayList<String>();
	private boolean enabled = true;

	public String getFoldername() {
		return foldername;
	}

	public String getOriginalpath() {
		return Originalpath;
	}

	public ArrayList<String> getPhotos() {
		return photos;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
