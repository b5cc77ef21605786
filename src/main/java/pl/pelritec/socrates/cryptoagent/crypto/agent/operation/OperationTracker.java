/*
 * Records the operation currently running and when it started. setOperation stores the name and
 * the current time, replacing any earlier operation, and clear resets both. isInProgress is true
 * exactly while a name is set.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.operation;

import com.google.inject.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.operation.OperationState;

@Singleton
public class OperationTracker implements OperationState {

    private static final String TIME_PATTERN = "HH:mm:ss.SSS";

    private String operationName;
    private Date operationStartDate;

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public Date getOperationStartDate() {
        return operationStartDate;
    }

    @Override
    public String getOperationStartTime() {
        // Gives clock time with milliseconds, such as 14:03:07.250. The start date must have been
        // set by setOperation first.
        return new SimpleDateFormat(TIME_PATTERN).format(operationStartDate);
    }

    @Override
    public boolean isInProgress() {
        return null != operationName;
    }

    @Override
    public void setOperation(String operationName) {
        // setOperation(null) still stamps a date, but isInProgress then reports false.
        this.operationName = operationName;
        this.operationStartDate = new Date();
    }

    @Override
    public void clear() {
        this.operationName = null;
        this.operationStartDate = null;
    }
}
