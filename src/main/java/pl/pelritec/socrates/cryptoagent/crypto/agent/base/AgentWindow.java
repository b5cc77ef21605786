package pl.pelritec.socrates.cryptoagent.crypto.agent.base;

import javax.swing.JRootPane;

/**
 * A panel shown inside the agent's main window; its approve button becomes the window's default button.
 */
public interface AgentWindow extends Window {

	void addDefaultButton(JRootPane rootPane);
}
