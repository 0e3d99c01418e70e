/*
 * Holds one photo's path with selection and removal flags, through public fields and plain
 * accessors; the path starts empty and both flags start false.
 */
package com.telvatra.photolocker.support;

public class PhotoMultiSelectPojo {
	public String	photopath	= "";
	public boolean	isselected	= false;
	public boolean isRemoved = false;

	
	/**
	 * @return the isRemoved
	 */
	public boolean isRemoved() {
		return isRemoved;
	}

	/**
	 * @param isRemoved the isRemoved to set
	 */
	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}

	public String getPhotopath() {
		return photopath;
	}

	public void setPhotopath(String photopath) {
		this.photopath = photopath;
	}

	public boolean isIsselected() {
		return isselected;
	}

	public void setIsselected(boolean isselected) {
		this.isselected = isselected;
	}

}
