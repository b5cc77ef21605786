/*
 * Produces random passwords of a fixed length from chosen character pools. The constructor checks
 * the length and the choice of sets, then maps each chosen set to its pool string. generate fills
 * the array by calling nextChar, which rotates through those pools, and then shuffles the result.
 * poolIndex persists between generate calls, so each call continues the rotation where the last
 * one stopped.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base;

import java.security.SecureRandom;
import java.util.EnumSet;

public class PasswordGenerator {
    public enum CharacterSet {special, digits, upperCase, lowerCase};
    private final EnumSet<CharacterSet> characterSets;

    /**
     * Indexed by CharacterSet ordinal, so the order of these strings must match the order of the
     * enum constants.
     */
    private static final String[] charPools = {
        "!@#$%^&*()_+-=",
        "0123456789",
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
        "abcdefghijklmnopqrstuvwxyz"
    };
    private static final int MIN_LENGTH = 6;

    private final String[] pools;

    private final SecureRandom random = new SecureRandom();
    private final int length;
    /**
     * Never reset. With four pools and length 6, a second generate call starts at 6 % 4 = 2, which
     * is upperCase.
     */
    private int poolIndex = 0;

    public PasswordGenerator(int length)
    {
        this(length, EnumSet.allOf(CharacterSet.class));
    }

    public PasswordGenerator(int length, EnumSet<CharacterSet> set)
    {
        if (length < MIN_LENGTH) {
            throw new IllegalArgumentException("Hasło musi mieć co najmniej 6 znaków");
        }
        if (set.size() == 0) {
            throw new IllegalArgumentException("Należy podać warianty znaków z jakich ma składać się hasło");
        }

        // EnumSet iterates in ordinal order, so pools follow the enum order whatever order the
        // caller built the set in.
        this.characterSets = EnumSet.copyOf(set);
        this.length = length;
        pools = characterSets.stream()
                .map(characterSet -> charPools[characterSet.ordinal()])
                .toArray(String[]::new);
    }

    public char[] generate()
    {
        char[] chars = new char[length];
        // Because MIN_LENGTH is at least the number of sets, every chosen pool contributes at
        // least one character. For example, length 6 with all four sets takes special, digits,
        // upper, lower, special, digits.
        for (int i = 0; i < length; i++) {
            chars[i] = nextChar();
        }
        // Shuffle so a position does not reveal which pool its character came from
        for (int i = length - 1; i > 0; i--) {
            // j ranges over 0..i inclusive, so an element may stay in place.
            int j = random.nextInt(i + 1);
            char tmp = chars[i];
            chars[i] = chars[j];
            chars[j] = tmp;
        }
        return chars;
    }

    private char nextChar()
    {
        // Takes the selected pools in turn, one random character from each
        String pool = pools[poolIndex++ % pools.length];
        return pool.charAt(random.nextInt(pool.length()));
    }
}
