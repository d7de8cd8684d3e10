/*
 * Holds a contact's name, three phone numbers and two email addresses, all defaulting to empty
 * strings, and turns them into one string and back. encode writes the six fields in a fixed order
 * through StringUtils.encodeWithLength with a two-character length part. decode reads them back in
 * that same order, each as a decimal length followed by that many characters. Equality compares
 * names only.
 */
package com.zaltatra.alpha.settings;

import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;

import java.io.Serializable;

public class ContactInformation implements Serializable
{
	private static final long serialVersionUID = -7587399200037956471L;

	private static final String TAG = ContactInformation.class.toString();

	/**
	 * Two decimal digits, so decode can read field lengths only up to 99.
	 */
	private static final int LENGTH_PART_SIZE = 2;
	
	/**
	 * Empty defaults let a zero-length field in decode stay "" rather than null.
	 */
	private String name = "";
	
	private String mobileNumber = "";
	
	private String homeNumber = "";
	
	private String workNumber = "";
	
	private String homeEmail = "";
	
	private String workEmail = "";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}

	public String getHomeNumber()
	{
		return homeNumber;
	}

	public void setHomeNumber(String homeNumber)
	{
		this.homeNumber = homeNumber;
	}

	public String getWorkNumber()
	{
		return workNumber;
	}

	public void setWorkNumber(String workNumber)
	{
		this.workNumber = workNumber;
	}

	public String getHomeEmail()
	{
		return homeEmail;
	}

	public void setHomeEmail(String homeEmail)
	{
		this.homeEmail = homeEmail;
	}

	public String getWorkEmail()
	{
		return workEmail;
	}

	public void setWorkEmail(String workEmail)
	{
		this.workEmail = workEmail;
	}
	
	public String encode()
	{
		// This field order must match the order decode reads.
		return new StringBuilder().append(StringUtils.encodeWithLength(name, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(mobileNumber, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(homeNumber, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(workNumber, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(homeEmail, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(workEmail, LENGTH_PART_SIZE)).toString();
	}
	
	public static ContactInformation decode(String rawContactInformation)
	{
		ContactInformation information = null;
		int start = 0;
		int end = 0;
		
		try
		{
			information = new ContactInformation();

			start += LENGTH_PART_SIZE;
			// For example, "04Anna0212" gives the name "Anna" (start 2, end 6) and the mobile
			// number "12" (start 8, end 10). Reading the next prefix then throws, because the
			// string ends there. So all six length prefixes must be present.
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setName(rawContactInformation.substring(start, end));
			}
			
			// Each field starts right after the previous field's end plus the next two-character
			// length. Characters after the sixth field are ignored.
			start = end + LENGTH_PART_SIZE;
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setMobileNumber(rawContactInformation.substring(start, end));
			}
			
			start = end + LENGTH_PART_SIZE;
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setHomeNumber(rawContactInformation.substring(start, end));
			}
			
			start = end + LENGTH_PART_SIZE;
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setWorkNumber(rawContactInformation.substring(start, end));
			}
			
			start = end + LENGTH_PART_SIZE;
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setHomeEmail(rawContactInformation.substring(start, end));
			}
			
			start = end + LENGTH_PART_SIZE;
			end = start + Integer.valueOf(rawContactInformation.substring(start - LENGTH_PART_SIZE, start));
			
			if(end > start)
			{
				information.setWorkEmail(rawContactInformation.substring(start, end));
			}
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "decode", e);
			// Any failure discards the whole record and returns null, not a partly filled contact.
			// This differs from ApplicationInformation.decode, which keeps earlier entries.
			information = null;
		}
		
		return information;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ContactInformation [name=" + name + ", mobileNumber=" + mobileNumber + ", homeNumber=" + homeNumber + ", workNumber=" + workNumber + ", homeEmail=" + homeEmail + ", workEmail=" + workEmail + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		// Only the name is compared. If the other contact's name is null, the result is false.
		if(o instanceof ContactInformation && o != null)
		{
			final ContactInformation contactInfo = (ContactInformation)o;
			
			final String name = contactInfo.getName();
			if(name != null)
			{
				result = name.equals(this.name);
			}
		}
		
		return result;
	}
	
	
}
