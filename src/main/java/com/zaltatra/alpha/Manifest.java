package com.zaltatra.alpha;

/**
 * Holds permission names as string constants for this package.
 */
public final class Manifest {
	public static final class permission {
		// Permission for receiving C2D messages.
		public static final java.lang.String C2D_MESSAGE = "com.zaltatra.alpha.permission.C2D_MESSAGE";
	}
}
