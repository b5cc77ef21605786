package pl.pelritec.procertum;

/**
 * The library's licence, as ProcertumProperties holds it; its callers use no member of it.
 */
public class License {
}
