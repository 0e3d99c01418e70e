package com.telvatra.photolocker.support;

/**
 * One photo shared into the app: its path, whether it may be locked, and whether it was moved.
 */
public class ReceiverPojo {
	private String path;
	private boolean enabled = true;
	private boolean processed = false;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
}
