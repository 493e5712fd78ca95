/*
 * Loads the native library named jni when the class is first initialized, and declares two native
 * methods that each take and return a long.
 */
package com.dalvevex.visu;

public class NATIVELib {

	static
	{
	  System.loadLibrary("jni");
	}	
	public native long en32(long in);
	public native long en32v(long in);
}
