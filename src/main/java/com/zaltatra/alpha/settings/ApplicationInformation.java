/*
 * Holds an app's display name, package name and icon, and turns lists of these into one string and
 * back. encode writes the name and then the package, each through StringUtils.encodeWithLength
 * with a two-character length part. decode walks a string of such records back into a list, one
 * record per loop pass. The icon is left out of the encoded form and out of toString. Equality
 * looks only at the package name.
 */
package com.zaltatra.alpha.settings;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ApplicationInformation implements Serializable
{
	private static final long serialVersionUID = -3894259342810033426L;
	private static final String TAG = ApplicationInformation.class.toString();
	private static final int LENGTH_PART_SIZE = 2;
	
	private String applicationName;
	
	private String packageName;
	
	private Drawable icon;

	
	public ApplicationInformation(String applicationName, String packageName, Drawable icon)
	{
		super();
		this.applicationName = applicationName;
		this.packageName = packageName;
		this.icon = icon;
	}

	public ApplicationInformation(ApplicationInformation src)
	{
		this.applicationName = src.getApplicationName();
		this.packageName = src.getPackageName();
		this.icon = src.getIcon();
	}
	
	/**
	 * Only decode uses this constructor, so a field whose encoded length is zero keeps the empty
	 * string instead of being null.
	 */
	protected ApplicationInformation()
	{
		applicationName = "";
		packageName = "";
		icon = null;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		// instanceof is false for null, so equals(null) returns false. Two objects with the same
		// package but different names or icons count as equal.
		if(o instanceof ApplicationInformation)
		{
			ApplicationInformation ai = (ApplicationInformation) o;
			if(ai != null)
			{
				if(ai.getPackageName().equals(packageName))
				{
					result = true;
				}
			}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ApplicationInformation [applicationName=" + applicationName + ", packageName=" + packageName + "]";
	}
	
	public String encode()
	{
		return new StringBuilder().append(StringUtils.encodeWithLength(applicationName, LENGTH_PART_SIZE)).append(StringUtils.encodeWithLength(packageName, LENGTH_PART_SIZE)).toString();
	}
	
	public static List<ApplicationInformation> decode(String rawApplicationInformation)
	{
		List<ApplicationInformation> appInfoList = new LinkedList <ApplicationInformation> ();
		int start = 0;
		int end = 0;
		
		// Each pass reads exactly two fields, so the string must hold whole name and package
		// pairs.
		while(end < rawApplicationInformation.length())
		{
			try
			{
				ApplicationInformation appInfo = new ApplicationInformation();
				
				start = end + LENGTH_PART_SIZE;
				// The two characters before start are read as a decimal length. For example, with
				// "05Alpha07com.foo" the name gives start 2 and end 7 ("Alpha"), and the package
				// gives start 9 and end 16 ("com.foo"). The length is then 16, so the loop ends.
				end = start + Integer.valueOf(rawApplicationInformation.substring(start - LENGTH_PART_SIZE, start));
				
				// A length of zero leaves the default empty string.
				if(end > start)
				{
					appInfo.setApplicationName(rawApplicationInformation.substring(start, end));
				}
				
				start = end + LENGTH_PART_SIZE;
				end = start + Integer.valueOf(rawApplicationInformation.substring(start - LENGTH_PART_SIZE, start));
				
				if(end > start)
				{
					appInfo.setPackageName(rawApplicationInformation.substring(start, end));
				}
				
				appInfoList.add(appInfo);
			}
			catch(Exception e)
			{
				// Records added before the failure are still returned. A non-numeric length or a
				// length past the end of the string both land here.
				Log.e(TAG, "decode", e);
				// a malformed entry cannot be skipped, so stop here
				break;
			}
		}
		
		return appInfoList;
	}
}
