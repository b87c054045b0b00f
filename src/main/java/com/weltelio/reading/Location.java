package com.weltelio.reading;

/**
 * Two public mutable ints with no constructor or checks.
 */
class Location {
	public int offset;
	public int size;
}
