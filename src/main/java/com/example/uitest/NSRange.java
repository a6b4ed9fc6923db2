/*
 * A mutable pair of a start location and a length, both zero by default.
 */
package com.example.uitest;

public class NSRange {
	public int length;
	public int location;
	
	
	public NSRange() {
		this.location = 0;
		this.length = 0;
	}
	
	public NSRange(int newLocation, int newLength) {
		this.location = newLocation;
		this.length = newLength;
	}
}
