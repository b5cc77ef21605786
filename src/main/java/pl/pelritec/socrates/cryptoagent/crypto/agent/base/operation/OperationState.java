/*
 * Contract for tracking a named operation: its name, start moment and whether it is running.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.operation;

import java.util.Date;

public interface OperationState {

    String getOperationName();

    Date getOperationStartDate();

    String getOperationStartTime();

    boolean isInProgress();

    void setOperation(String operation);

    void clear();
}
