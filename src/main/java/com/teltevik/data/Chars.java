/*
 * A char array plus a count of used chars: add copies a string in at position size without growing
 * the array, so the array must already have room, and trim cuts the array down to exactly size
 * chars.
 */
package com.teltevik.data;

/**
 * Holder of a char array together with its used size.
 */
class Chars {
	char[] chars;
	int size;

	Chars(){
		this(0);
	}

	Chars(int length){
		chars = new char[length];
		size = length;
	}

	Chars(String s){
		chars = s.toCharArray();
		size = s.length();
	}

	public void add(String s){
		int length = s.length();
		System.arraycopy(s.toCharArray(), 0, chars, size, length);
		size += length;
	}
	
	public void trim(){
		char[] cloneChars = new char[size];
		System.arraycopy(chars, 0, cloneChars, 0, size);
		this.chars = cloneChars;
	}
}
