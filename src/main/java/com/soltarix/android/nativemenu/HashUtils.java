package com.soltarix.android.nativemenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Some string / file hashing helpers
 *
 */
public final class HashUtils {

    /**
     * Generate MD5 hash
     *
     * @param f the file to MD5
     * @return hash, or null on error.
     */
    public static String md5OfFile(File f) {
        if (!f.exists()) {
            return null;
        }
        MessageDigest md = null;
        FileInputStream is = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // A read of 0 ends the loop as well as -1; FileInputStream only returns 0 for an empty
            // buffer, which cannot happen here.
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] md5sum = md.digest();
            // Signum 1 keeps the digest positive, so a leading byte of 0x80 or more does not
            // produce a minus sign.
            BigInteger bigInt = new BigInteger(1, md5sum);

            // lpad with "0" if necessary.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            // Read failures escape as unchecked exceptions, unlike the null returns above.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Small wrapper function for MD5. Calculation given a string
     *
     * @param s : string to calculate MD5
     * @return md5 hash
     */
    public static String md5Hex(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across devices.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending, e.g. -1 gives "ff"
                // rather than "ffffffff".
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers get an empty string, not null.
        return "";
    }
}
