/*
 * Wraps one port number, set at construction and only read afterwards.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.net;

public class Port {
    private int port;

    public Port(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
