package com.weltelio.reading;

/**
 * Where a word's entry lies in the dictionary data: its offset and its size in bytes.
 */
class Location {
	public int offset;
	public int size;
}
