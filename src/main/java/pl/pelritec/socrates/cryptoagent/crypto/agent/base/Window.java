/*
 * Lets callers query a window's visibility and request field focus.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base;

public interface Window {

    boolean isShowing();

    boolean isVisible();

    void addFieldFocus();
}
