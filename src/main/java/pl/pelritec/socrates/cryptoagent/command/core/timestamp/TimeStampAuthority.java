package pl.pelritec.socrates.cryptoagent.command.core.timestamp;

/**
 * The time-stamp server of a sign request: its address and, optionally, the client key store
 * (base64) and its password used to authenticate to it.
 */
public class TimeStampAuthority {

    private final String address;
    private final String keyStore;
    private final String password;

    public TimeStampAuthority(String address, String keyStore, String password) {
        this.address = address;
        this.keyStore = keyStore;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getPassword() {
        return password;
    }
}
