/*
 * Holds trophy flags for 26 letters in static memory as one int bitmask each, and copies them to
 * and from SharedPreferences under keys "Trophies0" to "Trophies25".
 */
package com.brarezo.writealphabet;

import android.content.SharedPreferences;

public class Preferences {
	private static final String TROPHIES_PREFS = "Trophies";
	private static final int[] mTrophies = new int[26];
	private static final int[] PREFS_TROPHIES = {(1 << 0), (1 << 1), (1 << 2), (1 << 3)};
	
	public static void loadData(SharedPreferences prefs) {
		for(int i = 0; i < mTrophies.length; i++) {
			mTrophies[i] = prefs.getInt(TROPHIES_PREFS + i, 0);
		}
	}
	
	public static void saveData(SharedPreferences.Editor edit) {
		for(int i = 0; i < mTrophies.length; i++) {
			edit.putInt(TROPHIES_PREFS + i, mTrophies[i]);
		}
	}
	
	/**
	 * letter must be 0–25 and _case 0–3, or the array access throws.
	 */
	public static boolean hasTrophy(int letter, int _case) {
		return (mTrophies[letter] & PREFS_TROPHIES[_case]) != 0;
	}
	
	public static void setTrophy(int letter, int _case) {
		mTrophies[letter] |= PREFS_TROPHIES[_case];
	}
}
