/*
 * Holds one letter's text plus visibility, hint, button and target flags.
 */
package com.prirefen.picswords.common;

public class LetterInfo {
	public String Letter;
	public boolean Visible;

	public boolean isHint = false;
	public boolean isButton = false;
	
	public boolean isTargetLetter = false;
}
