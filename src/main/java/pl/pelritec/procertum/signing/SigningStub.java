/*
 * Declares an empty package-private class with no members.
 */
package pl.pelritec.procertum.signing;

class SigningStub {
}
