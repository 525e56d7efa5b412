/*
 * Salts and repeatedly hashes an authentication string with SHA-512, returning hex bytes, and
 * joins package names into one app id.
 */
package com.solmero.consia.client.queryapi.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class CommonSecurityUtils {
  private final static String CHARACTER_ENCODING = "UTF-8";
  private final static String HASH_ALGORITHM = "SHA-512";
  static final int SIZE_OF_SALT_IN_BYTES = 8;
  static final String ENCRYPTION_CIPHER_SPEC = "RSA/ECB/PKCS1PADDING";

  static byte[] hashAuthenticationString(final String hexEncodedFingerprint,
      final String uniqueAppId, final byte[] saltBytes)
      throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // Fingerprint "ab:cd" and id "app" hash "ab:cd:app"; 1000 extra rounds make 1001 digests, and
    // the 64-byte result becomes 128 hex characters.
    return getHexEncodedHash(
        (hexEncodedFingerprint + ":" + uniqueAppId).getBytes(), 1000, saltBytes);
  }

  private static byte[] getHexEncodedHash(byte[] in, int iterations, byte[] salt)
      throws NoSuchAlgorithmException, UnsupportedEncodingException {
    byte[] hash = getHash(iterations, in, salt);
    return new String(Hex.encodeHex(hash)).getBytes(CHARACTER_ENCODING);
  }

  private static byte[] getHash(int iterations, byte[] in, byte[] salt)
      throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
    digest.reset();
    digest.update(salt);
    // The first digest covers salt then input, because digest(in) appends in to the salt already
    // fed in.
    byte[] input = digest.digest(in);
    // Re-hash the salted digest the given number of times
    for (int i = 0; i < iterations; i++) {
      digest.reset();
      input = digest.digest(input);
    }
    return input;
  }

  public static String preparePackageString(
      final List<String> callingAppPackageNames) {
    String uniqueAppId = "";
    // One name is used as is; several are sorted in place and each prefixed with "-", so [b, a]
    // gives "-a-b" whatever the lookup order; an empty list gives "".
    if (callingAppPackageNames.size() == 1) {
      uniqueAppId = callingAppPackageNames.get(0);
    } else {
      Collections.sort(callingAppPackageNames);
      for (String packageName : callingAppPackageNames) {
        uniqueAppId += "-" + packageName;
      }
    }
    return uniqueAppId;
  }

}
