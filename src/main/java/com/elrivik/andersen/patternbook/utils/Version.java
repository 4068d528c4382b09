/*
 * Three-part version number (major.minor.revision) with value equality and ordering by major, then
 * minor, then revision. It parses leniently from dotted strings and serializes its three ints by
 * hand.
 */
package com.elrivik.andersen.patternbook.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {
	
	private static final long serialVersionUID = 1L;

	public Version() {
		
		this(0, 0, 0);
	}
	
	public Version(
			int major, 
			int minor) {
	
		this(major, minor, 0);
	}
	
	public Version(
			int major, 
			int minor,
			int revision) {
	
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	public int getMajor() {

		return _major;
	}

	public int getMinor() {

		return _minor;
	}

	public int getRevision() {

		return _revision;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		boolean result = true;

		if (obj instanceof Version)	{
			
			Version comparedTo = (Version) obj;
			// Equal when it is the same object or all three parts match. A null or non-Version
			// argument fails the instanceof check and yields false.
			result = 
					(comparedTo == this)
					||
					(
							(_major == comparedTo._major) 
							&& (_minor == comparedTo._minor) 
							&& (_revision == comparedTo._revision)
					);
		} else {
			
			result = false;
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		
		int result = _major;
		result = 37 * result + _minor;
		result = 37 * result + _revision;
		// For 1.2.3 the hash is (1*37+2)*37+3 = 1446.
		return result;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	//------------
	// Public Methods
	//------------

	public String toCompactString() {
		
		// Trailing zero parts are dropped: 2.0.0 gives "2" and 2.1.0 gives "2.1", while 2.0.3
		// keeps its zero as "2.0.3".
		String result = String.valueOf(_major);
		
		if (_minor != 0 || _revision != 0) {
			
			result += "." + String.valueOf(_minor);
			if (_revision != 0) {
				
				result += "." + String.valueOf(_revision);
			}
		}
		
		return result;
	}

	public static Version fromString(String src) {
		
		Version result = new Version();
	
		// Splits on literal dots; parts after the third are ignored.
		String[] components = _versionParsePattern.split(src);
	
		// A part that fails to parse stops parsing but keeps the earlier parts, so "2.x.3" gives
		// 2.0.0 and "abc" gives 0.0.0.
		try {
			
			if (components.length > 0) {
				
				result._major = Integer.parseInt(components[0]);
				if (components.length > 1) {
					
					result._minor = Integer.parseInt(components[1]);
					if (components.length > 2) {
						
						result._revision = Integer.parseInt(components[2]);
					}
				}
			}
		} catch (NumberFormatException ex) {}
		
		return result;
	}

	@Override
	public int compareTo(Version another) {
		
		int result;
		if (_major != another._major) {
			
			// Returns the difference of the first differing part: 1.2.0 against 1.10.0 gives 2 -
			// 10 = -8, so only the sign carries meaning.
			result = _major - another._major;
		} else if (_minor != another._minor) {
			
			result = _minor - another._minor;
		} else {
			
			result = _revision - another._revision;
		}
		return result;
	}

	//------------
	// Private Implementation
	//------------
	
	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	
	private int _major;
	private int _minor;
	private int _revision;

	private void writeObject(ObjectOutputStream stream) throws IOException {

		// The stream holds a long followed by major, minor and revision. readObject must read them
		// in the same order, and it discards the long.
		stream.writeLong(serialVersionUID);
		stream.writeInt(_major);
		stream.writeInt(_minor);
		stream.writeInt(_revision);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

		@SuppressWarnings("unused")
		long version = stream.readLong();
		_major = stream.readInt();
		_minor = stream.readInt();
		_revision = stream.readInt();
	}
}
