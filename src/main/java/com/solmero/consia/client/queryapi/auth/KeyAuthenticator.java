/*
 * Decides whether a calling app may use the API: debug-signed apps pass unless
 * requireApiKeyForDebugApps is set, apps with a signature fingerprint equal to PROD_PUBLIC_KEY
 * pass, and others need a valid API key. The key is Base64 text that the embedded RSA public key
 * decrypts into a 16-character hex salt followed by a hex hash, which must equal the salted hash
 * of a signing certificate's SHA-1 fingerprint and the app id. Passing apps are recorded in a
 * static map that userAlreadyAuthenticated reads.
 */
package com.solmero.consia.client.queryapi.auth;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public final class KeyAuthenticator {
  private static final Logger logger = LoggerFactory.getLogger();

  private final static String CHARACTER_ENCODING = "UTF-8";
  public final static String CERT_FINGERPRINT_DIGEST_ALGORITHM = "SHA-1";

  /**
   * Any signing certificate whose subject equals this name counts as a debug certificate.
   */
  private static final X500Principal DEBUG_DN = new X500Principal(
      "CN=Android Debug,O=Android,C=US");

  private final String apiKey;
  private final Collection<byte[]> appDigitalSignatures;
  private final String uniqueAppId;
  private final boolean requireApiKeyForDebugApps;
  /**
   * Static and concurrent, so it is shared by all instances and threads; only true is stored and
   * nothing here removes entries, so a present key means authenticated.
   */
  private static final Map<String, Boolean> authenticatedUsers = Maps
      .newConcurrentMap();

  /**
   * Salt prefix length in the decrypted key; 16 hex characters decode to an 8-byte salt.
   */
  private static final int SIZE_OF_HEX_ENCODED_SALT_IN_BYTES = 16;

  public KeyAuthenticator(final String apiKey,
      final Collection<byte[]> appDigitalSignatures, final String uniqueAppId,
      final boolean requireApiKeyForDebugApps) {
    this.apiKey = apiKey;
    this.appDigitalSignatures = appDigitalSignatures;
    this.uniqueAppId = uniqueAppId;
    this.requireApiKeyForDebugApps = requireApiKeyForDebugApps;
  }

  public final void authenticateApiKey()
      throws java.security.GeneralSecurityException,
      UnsupportedEncodingException {
    // With requireApiKeyForDebugApps set, the || short-circuits and no certificate is parsed;
    // otherwise a signature that is not valid X.509 throws CertificateException here.
    if (requireApiKeyForDebugApps
        || !isApplicationSignedWithDebugCert(appDigitalSignatures)) {
      if (isApplicationSignedWithSameCert(appDigitalSignatures)) {
        logger
            .d("APK is signed with the same cert of SBG, no need to authenticate");
        authenticatedUsers.put(uniqueAppId, true);
      } else if (apiKey == null || !isValidKey()) {
        logger.d("API key is not valid for app package: %s", uniqueAppId);
        throw new SecurityException(
            "API key is not valid for app package: " + uniqueAppId);
      }
    } else {
      logger
          .d("APK is signed with a debug key, or with the same cert of SBG, no need to authenticate");
      authenticatedUsers.put(uniqueAppId, true);
    }
  }

  private boolean isValidKey() throws UnsupportedEncodingException {
    byte[] decodedBytes = new Base64().decode(apiKey.getBytes(CHARACTER_ENCODING));
    // rsaDecrypt turns any decryption failure, such as bad padding, into a SecurityException
    // rather than a false result.
    byte[] decryptedBytes = rsaDecrypt(decodedBytes);

    // Certificates are tried in turn and the first match wins; verifyKey throws instead of
    // returning false on a malformed layout, ending the loop.
    for (byte[] signature : appDigitalSignatures) {
      final String sigHash = getFingerprint(signature, CERT_FINGERPRINT_DIGEST_ALGORITHM).toLowerCase();
      if (verifyKey(decryptedBytes, sigHash, uniqueAppId)) {
        authenticatedUsers.put(uniqueAppId, true);
        return true;
      }
    }

    return false;
  }

  public static final boolean userAlreadyAuthenticated(
      final String uniqueAppId) {
    return authenticatedUsers.containsKey(uniqueAppId);
  }

  @VisibleForTesting
  static boolean verifyKey(final byte[] decryptedBytes, final String fingerprint,
      final String uniqueAppId) throws SecurityException {
    try {
      byte[] saltBytes = extractSaltFromKey(decryptedBytes);
      // Arrays.equals also needs equal lengths, so only a plaintext of 16 + 128 = 144 bytes can
      // match the 128-character hex hash.
      final byte[] hashToCompare = copyOfRange(decryptedBytes,
          SIZE_OF_HEX_ENCODED_SALT_IN_BYTES, decryptedBytes.length);
      return (Arrays.equals(hashToCompare, CommonSecurityUtils
          .hashAuthenticationString(fingerprint, uniqueAppId, saltBytes)));
    } catch (Exception ex) {
      throw new SecurityException("Problem verifying API key.", ex);
    }
  }

  private static byte[] extractSaltFromKey(byte[] decryptedBytes)
      throws DecoderException {
    // A plaintext shorter than 16 bytes is zero-padded by copyOfRange, and zero bytes are not hex
    // digits, so decodeHex fails.
    byte[] hexEncodedSaltBytes = copyOfRange(decryptedBytes, 0,
        SIZE_OF_HEX_ENCODED_SALT_IN_BYTES);
    char[] encodedSalt = new String(hexEncodedSaltBytes).toCharArray();
    return Hex.decodeHex(encodedSalt);
  }

  private byte[] rsaDecrypt(final byte[] data) {
    try {
      return initCipher().doFinal(data);
    } catch (Exception e) {
      throw new SecurityException(
          "Could not verify API key for app package: " + uniqueAppId, e);
    }
  }

  /**
   * Like Arrays.copyOfRange: length 10 with from 0 and to 16 gives 16 bytes, the last 6 zero; to
   * before from throws, as does from past the end in arraycopy.
   */
  private static byte[] copyOfRange(final byte[] original, final int from, final int to) {
    final int newLength = to - from;
    if (newLength < 0)
      throw new IllegalArgumentException(from + " > " + to);
    final byte[] copy = new byte[newLength];
    System.arraycopy(original, from, copy, 0, Math.min(original.length - from,
        newLength));
    return copy;
  }

  /**
   * A new cipher per call, set to decrypt with the embedded public key.
   */
  private static Cipher initCipher() {
    try {
      Cipher decryptionCipher = Cipher
          .getInstance(CommonSecurityUtils.ENCRYPTION_CIPHER_SPEC);
      decryptionCipher.init(Cipher.DECRYPT_MODE, pubKey);
      return decryptionCipher;
    } catch (final GeneralSecurityException e) {
      throw new RuntimeException("Problem initialising decryption cipher", e);
    }
  }

  private final static String EMBEDDED_PUBLIC_KEY = "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAAEArXwkww5OWwQFgXJORAfVpoyd9bOm8s8D7re4XUazWtLakDF4N5Rh5kowjHozvVdcKi2DTONiYOYyZNTu++cvoQyPKC9yqWaDieO3b0KmSk7TI4mLJs5M4yDvk1pFjbXJv7dYhJaktUvcH6gOxhr9qNsO7kK26xHX/AhbR8uN99Ypp+vnJKyMBO3kSfwQF4g2rUon/wk+B7YhA4Z231NPloVFtVSNRgH0WhJIQw1MyCyeBAtkUpu6vaneorxKEA3snL0nicRmzl8aPGRJQQSHDfIMccDqq9C6JOwcPF3cEEg+7aYldbsI49KmcciwQbbbwxPfQ3kQOtNqZ6JL3vhjoXhzcQB+AAD///////////////7////+AAAAAXVxAH4ABAAAAAMBAAF4";

  /**
   * Built once at class load; a failure in extractPublicKey surfaces as
   * ExceptionInInitializerError on first use of the class.
   */
  private final static Key pubKey = extractPublicKey(EMBEDDED_PUBLIC_KEY);

  private static Key extractPublicKey(final String encodedPublicKey) {
    // The bytes are a Java serialization stream of two BigIntegers, read as modulus then public
    // exponent, the order RSAPublicKeySpec takes.
    final byte[] encodedKeys = Base64.decodeBase64(encodedPublicKey.getBytes());
    try {
      final ObjectInputStream oin = new ObjectInputStream(
          new ByteArrayInputStream(encodedKeys));
      final BigInteger key1 = (BigInteger) oin.readObject();
      final BigInteger key2 = (BigInteger) oin.readObject();
      oin.close();
      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      return keyFactory.generatePublic(new RSAPublicKeySpec(key1, key2));
    } catch (final Exception e) {
      throw new RuntimeException(
          "Problem encountered while reading our public key.", e);
    }
  }

  private static boolean isApplicationSignedWithDebugCert(final Collection<byte[]> appDigitalSignatures)
      throws CertificateException {
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

    // Each blob may hold several X.509 certificates; one with the debug subject marks the whole
    // app as debug-signed.
    for (byte[] signature : appDigitalSignatures) {
      InputStream is = new ByteArrayInputStream(signature);

      for (Certificate c : certFactory.generateCertificates(is)) {
        X509Certificate xc = (X509Certificate) c;
        if (xc.getSubjectDN().equals(DEBUG_DN)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Compared case-insensitively with the colon-separated SHA-1 fingerprints from getFingerprint.
   */
  public final static String PROD_PUBLIC_KEY = "15:F2:31:63:2E:14:62:4F:A4:49:9D:E9:32:A0:D8:50:5B:53:96:EC";
  public final static String DEV_PUBLIC_KEY = "BF:22:ED:A1:9F:0F:2D:DD:08:44:FD:E4:19:B9:E5:B1:D3:53:41:81";

  private boolean isApplicationSignedWithSameCert(final Collection<byte[]> appDigitalSignatures) {
    for (byte[] signature : appDigitalSignatures) {
      if (PROD_PUBLIC_KEY
          .equalsIgnoreCase(getFingerprint(signature, CERT_FINGERPRINT_DIGEST_ALGORITHM))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Each digest byte becomes two lowercase hex digits joined by colons, e.g. 0x0f, 0xa0 give
   * "0f:a0", so SHA-1 yields 20 pairs; null is returned after printing to standard error if
   * hashing fails.
   */
  public static String getFingerprint(final byte[] signatureBytes,
      final String digestAlgorithm) {
    String fingerprint = null;
    try {
      final MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
      md.update(signatureBytes);
      final byte[] publicKey = md.digest();
      final StringBuilder hexString = new StringBuilder();
      for (int i = 0; i < publicKey.length; i++) {
        if (i != 0) {
          hexString.append(":");
        }
        final String appendString = Integer.toHexString(0xFF & publicKey[i]);
        // toHexString drops leading zeros, so without this 0x0f would print as "f".
        if (appendString.length() == 1) {
          hexString.append("0");
        }
        hexString.append(appendString);
      }
      fingerprint = hexString.toString();
    } catch (final Exception e) {
      System.err.println("Problem calculating APK fingerprint" + e.getMessage());
      e.printStackTrace();
    }
    return fingerprint;
  }
}
