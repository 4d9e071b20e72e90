package com.calnozo.sudoku;

/**
 * Build constants of this app. Written by hand, since no Android Gradle build generates it here;
 * keep VERSION_NAME equal to the manifest's versionName (4.0.4, versionCode 40004).
 */
public final class BuildConfig {
	public static final String VERSION_NAME = "4.0.4";
}
