/*
 * Pairs a package name with its average daily traffic in kilobytes, serializable so it can travel
 * inside an AboutPhone.
 */
package com.zaltatra.alpha.settings;

import java.io.Serializable;

public class ApplicationDataUsage implements Serializable {

	private static final long serialVersionUID = 152285181784795086L;

	public final String packageName;

	public final long dailyDataUsage;

	public ApplicationDataUsage(String aPackageName, long aDailyDataUsage) {
		packageName = aPackageName;
		dailyDataUsage = aDailyDataUsage;
	}

}
