package pl.pelritec.socrates.cryptoagent.crypto.agent.base.option;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface Options {
    /**
     * Returns chosen locale. If locale is not chosen, an empty Optional is being returned.
     */
    Optional<Locale> getLocale();

    boolean isSystemTrayEnabled();

    boolean isPairingEnabled();

    /**
     * Optional-wrapped list, so an absent result and an empty list are distinct.
     */
    Optional<List<String>> getPorts();

    boolean useDefaultDatabase();

    boolean useXkmsConnection();

    boolean useLocalCertificateStorage();

    /**
     * @return Max allowed file size.
     */
    Long getMaxFilesSize();
}
