package be.brarivex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConsoleInput {

	private static BufferedReader in;

	/**
	 * Prints the prompt and reads one line from standard input; null at end of input.
	 */
	public static synchronized String input(String prompt) throws IOException {
		System.out.print(prompt);
		System.out.flush();
		if (in == null) {
			in = new BufferedReader(new InputStreamReader(System.in));
		}
		return in.readLine();
	}
}
