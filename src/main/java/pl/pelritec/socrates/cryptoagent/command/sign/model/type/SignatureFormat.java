/*
 * Supported signature formats. Each constant holds its request token, the output file extension
 * and the fully qualified class name of the module that implements it. Whether a format is usable
 * is decided at runtime by whether that class can be loaded. The family predicates group the
 * plain, -T and -C variants.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.model.type;

public enum SignatureFormat {

    /**
     * All XAdES variants share the "xades" extension, CAdES variants use "sig" and PAdES variants
     * use "pdf".
     */
    XAdES("xades", "xades", "xades.XadesSign"),
    XAdES_T("xades-t", "xades", "xadest.XadestSign"),
    XAdES_C("xades-c", "xades", "xadesc.XadescSign"),
    CAdES("cades", "sig", "cades.CadesSign"),
    CAdES_T("cades-t", "sig", "cadest.CadestSign"),
    PAdES("pades", "pdf", "pades.PadesSign"),
    PAdES_T("pades-t", "pdf", "padest.PadestSign");

    private final String value;
    private final String extension;
    private final String className;

    private SignatureFormat(String value, String extension, String clazz) {
        this.value = value;
        this.extension = extension;
        // The package prefix is added here, e.g. CAdES_T resolves to
        // pl.pelritec.socrates.cryptoagent.command.sign.cadest.CadestSign.
        this.className = "pl.pelritec.socrates.cryptoagent.command.sign." + clazz;
    }

    public String getExtension() {
        return extension;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Tokens use hyphens, e.g. "cades-t" gives CAdES_T; unknown or null input throws
     * IllegalArgumentException.
     */
    public static SignatureFormat fromString(String value) {
        for (SignatureFormat item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    /**
     * True as soon as any one XAdES variant's module class is present.
     */
    public static boolean isXadesModulesEnabled() {
        return XAdES.isModuleEnabled()
                || XAdES_C.isModuleEnabled()
                || XAdES_T.isModuleEnabled();
    }

    public static boolean isPadesModulesEnabled() {
        return PAdES.isModuleEnabled()
                || PAdES_T.isModuleEnabled();
    }

    public static boolean isCadesModulesEnabled() {
        return CAdES.isModuleEnabled()
                || CAdES_T.isModuleEnabled();
    }

    /**
     * Class.forName loads and initialises the module class on every call; a missing class or a
     * linkage failure reports the module as disabled instead of propagating.
     */
    public boolean isModuleEnabled() {
        try {
            Class.forName(this.className);
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    public boolean isXAdES() {
        return this == XAdES || this == XAdES_T || this == XAdES_C;
    }

    public boolean isCAdES() {
        return this == CAdES || this == CAdES_T;
    }

    public boolean isPAdES() {
        return this == PAdES || this == PAdES_T;
    }
}
