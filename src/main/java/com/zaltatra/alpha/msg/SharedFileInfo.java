/*
 * Holds a file's id, name and title and turns them into one string and back. Encode concatenates
 * the three length-prefixed fields, and decode reads them in the same order, returning null if the
 * string cannot be parsed.
 */
package com.zaltatra.alpha.msg;

import com.zaltatra.alpha.util.StringUtils;

import java.io.Serializable;

public class SharedFileInfo implements Serializable {
	
	private static final long serialVersionUID = 3122173215266001211L;

	private long id;
	private String name;
	private String title;
	
	public SharedFileInfo(long id, String name, String title) {
		this.id = id;
		this.name = name;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String encode() {
		return StringUtils.encodeWithLength(String.valueOf(id)) + StringUtils.encodeWithLength(name) + StringUtils.encodeWithLength(title);
	}
	
	public static SharedFileInfo decode(String codedString) {
		// each field is prefixed by its length written in two characters
		int lengthPartSize = 2;
		long id = 0;
		String name = null;
		String title = null;
		int start = lengthPartSize;
		int end;
		try {
			// For a string starting "03123", the prefix 03 gives end 5, so id is parsed from
			// characters 2 to 5 and the name's prefix is then read at 5 to 7.
			end = Integer.valueOf(codedString.substring(0, start)) + lengthPartSize;
			// A zero length leaves id at 0, just as it leaves name or title null below.
			if(end>start) id = Long.valueOf(codedString.substring(start, end));

			start = end+lengthPartSize;
			end = Integer.valueOf(codedString.substring(start-lengthPartSize, start)) + start;
			if(end>start) name = codedString.substring(start, end);

			start = end+lengthPartSize;
			end = Integer.valueOf(codedString.substring(start-lengthPartSize, start)) + start;
			if(end>start) title = codedString.substring(start, end);
		
			return new SharedFileInfo(id, name, title);
		} catch(Exception e) {
		}
		// Any exception, such as null input, a string cut short or a non-digit length, ends up
		// here as null.
		return null;
	}
}
