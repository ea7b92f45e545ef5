/*
 * Declares the package's custom permission name as a string constant.
 */
package jp.norvirio.gudetamaS;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.norvirio.gudetamaS.permission.C2D_MESSAGE";
	}

}
