package pl.pelritec.procertum.verification;

/**
 * How a certificate's revocation status is checked: by CRL, by OCSP, by both, by either, or not at all.
 */
public enum RevocationCheckMode {
    clrCheck, ocspCheck, bothCheck, eitherCheck, noCheck
}
