package pl.pelritec.procertum.util;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Klasa pomocnicza wyliczająca skróty na podstawie podanego algorytmu.
 */
public class DigestUtils
{
    /**
     * Metoda liczy skrót wskazanego pliku przy pomocy wskazanego algorytmu, zamykając wszystkie zasoby powiązane z plikiem.
     * @param file plik, dla którego ma zostać wygenerowany skrót
     * @param algorithm wskazanego algorytmu
     * @return wygenerowany skrót
     * @throws java.io.FileNotFoundException gdy plik nie istnieje
     * @throws NoSuchAlgorithmException gdy zapytano o algorytm, który nie jest znany
     */
    public static byte[] digest(File file, String algorithm) throws FileNotFoundException, NoSuchAlgorithmException, IOException {
        // The stream is closed in finally whether digesting succeeds or throws. closeQuietly also
        // accepts the null left when the FileInputStream constructor throws.
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return digest(is, algorithm);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    /**
     * Metoda liczy skrót wskazanego strumienia przy pomocy wskazanego algorytmu.
     * @param stream strumień, dla którego ma zostać wygenerowany skrót
     * @param algorithm wskazanego algorytmu
     * @return wygenerowany skrót
     * @throws NoSuchAlgorithmException gdy zapytano o algorytm, który nie jest znany
     */
    public static byte[] digest(InputStream stream, String algorithm) throws NoSuchAlgorithmException, IOException {
        // Reads the stream to its end but does not close it; closing is left to the caller. The
        // content passes through the DigestInputStream into a sink that discards it, so memory use
        // stays bounded by the copy buffer whatever the stream length.
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        IOUtils.copy(new DigestInputStream(stream, messageDigest), new NullOutputStream());
        return messageDigest.digest();
    }
    
    public static byte[] digest(InputStream stream, AlgorithmID algorithmId) throws NoSuchAlgorithmException, IOException {
        // The AlgorithmID's name is used as the MessageDigest algorithm name.
        // NoSuchAlgorithmException is thrown when no provider knows that name.
        return digest(stream, algorithmId.getName());
    }
    
    public static byte[] digest(byte[] bytes, String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(bytes);
    }
    
    public static String digestString(byte[] bytes, String algorithm, int spaces) throws NoSuchAlgorithmException, IOException {
        // Hex-encodes the digest and passes the result to TextHelper.addSpaces with the given
        // spaces value. For example, SHA-256 yields 32 digest bytes before encoding.
        return TextHelper.addSpaces(HexUtils.bytesToHex(digest(new ByteArrayInputStream(bytes), algorithm)), spaces);
    }
}
