/*
 * Prints the system properties through OperatingSystem, then whether OperatingSystem reports
 * Windows.
 */
package be.brarivex.utils.test;

import be.brarivex.utils.OperatingSystem;

public class OSTest {

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		System.out.println("SYSTEM PROPERTIES:");
		OperatingSystem.printSystemProperties();

		Boolean isWindows = OperatingSystem.isWindows();
		System.out.println("isWindows?" + isWindows);

	}
}
