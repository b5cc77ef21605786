package be.brarivex.utils;

import java.io.File;
import java.io.IOException;

/**
 * This utility proxy only need to return the file to the location of the jni
 * librray given it's name.
 * 
 * 
 */
public interface JniExtractor {

	/**
	 * lookup and extract a jni file and return it's location
	 * 
	 * @param jniName
	 *            name of the jni file
	 * 
	 * @param deleteOnExit
	 *            inform the jni util that the jni library should be marked to
	 *            be deleted on exit
	 * 
	 * @return file of the extracted jni file
	 * 
	 * @throws IOException
	 */
	public File extractJni(String jniName, boolean deleteOnExit)
	    throws IOException;

}
