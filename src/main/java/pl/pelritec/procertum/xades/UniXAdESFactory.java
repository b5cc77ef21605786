package pl.pelritec.procertum.xades;

public class UniXAdESFactory {
    /**
     * Builds a new UniXAdESImpl on every call. Instances are never shared.
     */
    public static UniXAdES getInstance() {
        return new UniXAdESImpl();
    }
}
