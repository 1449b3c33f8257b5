/*
 * Plain record of one WORDS row: id, word, letters, suggestion, score, image and unlocked/solved
 * flags.
 */
package com.prirefen.picswords.common;

public class WordInfo {
	public int ID;
	public String Word;
	public String Letters;
	public String Suggestion;
	public int Score;
	public boolean Unlocked;
	public boolean Solved;
	public String Image;
}
