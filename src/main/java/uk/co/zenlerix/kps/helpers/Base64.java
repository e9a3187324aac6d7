package uk.co.zenlerix.kps.helpers;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks) for the encrypted values and
 * pictures kept in the wallet.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other white space are ignored. Any other character outside the alphabet
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            throw new IllegalArgumentException("No Base64 data");
        }
        return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }
}
