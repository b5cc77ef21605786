package iaik.smime.ess;

/**
 * This exception is raised when an overflow of the mlExpansionHistory occurs,
 * i.e. when it would contain more than UB_ML_EXPANSION_HISTORY MLData entries.
 */
public class MLExpansionHistoryOverflowException extends ESSRuntimeException {

    /**
     * Constructor, with message string.
     * @param message contains information about what caused this exception
     * @param mlDataList the MLData objects that caused the overflow
     */
    public MLExpansionHistoryOverflowException(String message,
                                    MLData[] mlDataList){
        super(message);
        // The array is kept as given and returned as is by getMLDataList. From addMLData it is a
        // fresh array of every entry, including the one that overflowed.
        this.mlDataList = mlDataList;
    }

    /**
     * Constructor, without message string.
     * @param mlDataList the MLData objects that caused the overflow
     */
    public MLExpansionHistoryOverflowException(MLData[] mlDataList){
        super();
        // Without a message, only the list describes the overflow.
        this.mlDataList = mlDataList;
    }

    /**
     * Retrieves the MLData entries of the oversized MLExpansionHistory.
     * @return the MLData entries that caused the overflow
     */
    public MLData[] getMLDataList(){ return mlDataList; }

    private MLData[] mlDataList;

}
