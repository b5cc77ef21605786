package pl.pelritec.procertum.cms;

/*! Typ koperty CMS: dane zaszyfrowane wewnatrz koperty (IMPLICIT) lub przekazywane osobno (EXPLICIT). */
public enum EnvelopeType {
    EXPLICIT,
    IMPLICIT
}
