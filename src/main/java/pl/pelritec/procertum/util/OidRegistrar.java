package pl.pelritec.procertum.util;

/**
 * Narzędzie udostępnia prostą metodę do rejestracji atrybutu organizationIdentifier (OID 2.5.4.97)
 * w klasie odpowiedzialnej za parsowanie nazw.
 * 
 */
public class OidRegistrar {
	
	/**
	 * Rejestruje atrybut o nazwie organizationIdentifier związany z OID.2.5.4.97.
	 * Atrybut ten w nazwie rozpoznawany jest pod różnymi etykietami, np.:</br>
	 * {@code organizationIdentifier = VATFR-123456789, C=PL}</br>
	 * {@code OID.2.5.4.97 = VATFR-123456789, C=PL }</br>
	 * {@code OI = VATFR-123456789, C=PL }</br>
	 */
	public static void registerOrganizationIdentifier() {
		// Three labels map to the same OID. The parser is called statically, so these labels apply
		// to all later name parsing, not to one instance.
		iaik.utils.RFC2253NameParser.register("organizationIdentifier", new iaik.asn1.ObjectID("2.5.4.97"));
		iaik.utils.RFC2253NameParser.register("OID.2.5.4.97", new iaik.asn1.ObjectID("2.5.4.97"));
		iaik.utils.RFC2253NameParser.register("OI", new iaik.asn1.ObjectID("2.5.4.97"));
	}
}
