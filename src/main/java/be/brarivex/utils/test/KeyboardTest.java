/*
 * Asks for a name through ConsoleInput and echoes it back; any exception only prints its stack
 * trace.
 */
package be.brarivex.utils.test;

import be.brarivex.utils.ConsoleInput;

public class KeyboardTest {

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		try {
			String input = ConsoleInput.input("Entrez votre nom :");
			System.out.println("Votre nom est : " + input);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
