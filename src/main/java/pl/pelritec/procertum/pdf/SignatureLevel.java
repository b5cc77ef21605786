package pl.pelritec.procertum.pdf;

/**
 * This enum specifies the PAdES profile granularity level.
 */
public enum SignatureLevel
{
    /**
     * PAdES Profile
     */
    PADES(1, 1),

    /**
     * PAdES-T Profile
     */
    PADES_T(2, 3),

    /**
     * PAdES-LTV Profile
     */
    PADES_LTV(5, 48);

    private int level = 0;
    private int size = 0;


    /**
     * Creates a new signature level profile.
     * 
     * @param level the signature level number
     * @param size RFU
     */
    private SignatureLevel(int level, int size)
    {
        // Levels are not consecutive (1, 2, 5), so compare profiles by getLevel, not by ordinal.
        this.level = level;
        this.size = size;
    }


    /**
     * The signature level number.
     * 
     * @return the signature level number
     */
    public int getLevel()
    {
        return level;
    }
}
