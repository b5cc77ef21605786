package pl.pelritec.socrates.cryptoagent.command.generate.key.nonqualified;

/**
 * Marks a build that generates key pairs on non-qualified cards: GenerateKeyHandler looks this class
 * up by name before it generates on such a card (the qualified counterpart, ...generate.key.qualified.Feature,
 * is not part of this build).
 */
public final class Feature {

	private Feature() {
	}
}
