package pl.pelritec.procertum;

/**
 * The library's licence. The library itself runs unlicensed; the licence check is the agent's
 * (licence server).
 */
public class License {
}
