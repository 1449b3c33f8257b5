package com.prirefen.picswords;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
