package pl.pelritec.procertum;

import java.util.List;

/**
 * Interfejs informujący o danych zaszyfrowanych.
 */
public interface EncryptedDataInfo {

    /**
     * @return identyfikator.
     */
    public String getId();

    /**
     * @return format informujący w jaki sposób dane zakodowano.
     * <i>base64Binary</i> - dane podane Base64, <i>binary</i> - dane bez żadnego kodowania.
     */
    public String getFormat();

    /**
     * @return nazwa algorytmu używanego do szyfrowania.
     */
    public String getAlgorithm();

    public boolean isInclusive();

    /**
     * @return lista obiektów informujących o odbiorcach danych.
     */
    public List<RecipientInfo2> getRecipientInfos();
}
