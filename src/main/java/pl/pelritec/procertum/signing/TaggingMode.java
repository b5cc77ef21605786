/*
 * Names two tagging modes, implicit and explicit, for callers to choose between.
 */
package pl.pelritec.procertum.signing;

public enum TaggingMode {
    IMPLICIT,EXPLICIT

}
