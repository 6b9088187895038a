/*
 * Decides whether any signing certificate of an installed package matches one of two expected
 * fingerprint strings. validateCheck asks PackageManager for the package's signatures and hashes
 * each certificate's encoded bytes with SHA-1 and SHA-256 through randomMethod. It compares the
 * hex results, ignoring case, with the strings built by getFirst and getSecond. A missing package
 * or any other failure is printed and gives false.
 */
package org.apache.cordova;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Locale;

public class ExposedJsd {

    /**
     * Returns true at the first certificate whose SHA-1 or SHA-256 digest matches. Both expected
     * strings are built on every call, before the package lookup.
     */
    public static boolean validateCheck(PackageManager pkgMgr, String pkgName) {
        String Exposed1 = getFirst();
        String Exposed256 = getSecond();
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            // A package may carry several certificates, and a match on any one is enough. A null
            // signatures array throws inside the try, so that case also ends as false.
            for (Signature sig : pkgInfo.signatures) {
                byte[] sigBytes = sig.toByteArray();
				// randomMethod returns null when the algorithm is unavailable, and
				// equalsIgnoreCase(null) is false, so that case only skips the comparison.
				if (Exposed1.equalsIgnoreCase(randomMethod(sigBytes, "SHA-1"))) return true;
                if (Exposed256.equalsIgnoreCase(randomMethod(sigBytes, "SHA-256"))) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Hex-encodes the digest with two uppercase digits per byte. For example, byte 0x0A gives "a"
     * from toHexString, is padded to "0a", and ends as "0A". SHA-1 yields 40 characters and
     * SHA-256 yields 64.
     */
    private static String randomMethod(byte[] input, String algo) {
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] dig = md.digest(input);
            StringBuilder hexStr = new StringBuilder();
            for (byte b : dig) {
                // Masking with 0xFF maps negative bytes to 0–255, so -1 prints as "ff" and not
                // "ffffffff".
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) hexStr.append('0');
                hexStr.append(hex);
            }
            // Locale.US keeps the uppercase conversion independent of the device locale.
            return hexStr.toString().toUpperCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds the string compared with SHA-1 digests by passing the embedded bytes through
     * Base64.decode four times in a row. Flag 0 is Base64.DEFAULT, and new String uses the
     * platform default charset.
     */
    private static String getFirst() {
        return new Object() {
            @Override
            public String toString() {
                byte[] byts = new byte[]{86, 107, 100, 48, 85, 50, 74, 116, 86, 110, 74, 79, 86, 86, 112, 89, 89, 84, 70, 119, 84, 49, 90, 114, 87, 107, 116, 83, 82, 108, 74, 121, 86, 87, 53, 75, 84, 108, 74, 114, 87, 108, 100, 87, 86, 51, 82, 80, 86, 68, 70, 97, 83, 71, 82, 69, 84, 108, 86, 78, 86, 107, 112, 104, 87, 108, 86, 86, 77, 85, 53, 115, 87, 110, 74, 85, 98, 69, 53, 84, 85, 108, 90, 90, 77, 108, 90, 72, 77, 84, 66, 84, 98, 86, 70, 52, 85, 50, 53, 75, 86, 49, 100, 72, 101, 70, 78, 87, 97, 50, 82, 80, 84, 108, 90, 83, 100, 71, 82, 70, 87, 107, 53, 78, 86, 88, 66, 68, 86, 85, 90, 82, 100, 49, 66, 82, 80, 84, 48, 61};
                return new String(Base64.decode(Base64.decode(Base64.decode(Base64.decode(byts, 0), 0), 0), 0));
            }
        }.toString();
    }
	/**
	 * Uses the same four-pass decode as getFirst and yields the string that validateCheck compares
	 * with SHA-256 digests.
	 */
	private static String getSecond() {
        return new Object() {
            @Override
            public String toString() {
                byte[] byts = new byte[]{86, 107, 90, 111, 100, 49, 100, 116, 86, 110, 74, 78, 86, 86, 90, 85, 89, 84, 66, 119, 84, 49, 108, 85, 81, 110, 100, 83, 77, 86, 74, 87, 86, 87, 120, 107, 85, 50, 70, 54, 86, 107, 90, 90, 86, 69, 53, 118, 86, 85, 90, 97, 86, 107, 49, 73, 90, 70, 86, 78, 86, 107, 112, 49, 86, 71, 120, 97, 82, 49, 90, 115, 85, 108, 86, 84, 97, 122, 108, 115, 89, 84, 74, 48, 78, 86, 90, 72, 101, 70, 78, 82, 77, 85, 112, 121, 84, 108, 86, 87, 87, 70, 90, 71, 83, 108, 82, 90, 86, 122, 70, 84, 85, 109, 120, 83, 100, 71, 78, 70, 79, 86, 74, 78, 82, 70, 90, 87, 86, 87, 49, 48, 89, 86, 86, 115, 87, 108, 90, 78, 86, 70, 74, 87, 86, 48, 104, 67, 81, 49, 112, 88, 99, 51, 104, 83, 86, 107, 112, 90, 89, 48, 90, 67, 85, 49, 74, 114, 86, 88, 104, 87, 82, 69, 74, 84, 89, 122, 70, 70, 100, 48, 53, 87, 86, 108, 78, 104, 77, 72, 66, 85, 86, 109, 116, 107, 98, 49, 73, 120, 85, 110, 86, 90, 101, 109, 120, 82, 86, 86, 81, 119, 79, 81, 61, 61};
                return new String(Base64.decode(Base64.decode(Base64.decode(Base64.decode(byts, 0), 0), 0), 0));
            }
        }.toString();
    }
}
