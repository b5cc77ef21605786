/*
 * Declares no members, so implementing it adds only a package-visible type tag.
 */
package pl.pelritec.procertum.tsl;

interface TrustListMarker {
}
