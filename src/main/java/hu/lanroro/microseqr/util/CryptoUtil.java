/*
 * Produces PKCS#1 v1.5 RSA signatures over an already computed SHA-1 or SHA-256 digest. It puts
 * the matching algorithm prefix before the digest and signs the result with NONEwithRSA, which
 * pads but does not hash.
 */
package hu.lanroro.microseqr.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class CryptoUtil {

	/**
	 * Prefix that signHash places before a 20-byte digest.
	 */
	public final static byte[] sha1ID = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05,
			0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/**
	 * Prefix that signHash places before a 32-byte digest.
	 */
	public final static byte[] sha256ID = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09,
			0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
			0x00, 0x04, 0x20 };

	public static byte[] signHash(byte[] hash, PrivateKey privateKey)
			throws InvalidKeyException, SignatureException {
		if (privateKey == null) {
			throw new IllegalArgumentException(
					"Private key should not be null");
		}

		if (hash == null) {
			throw new IllegalArgumentException("Hash should not be null");
		}

		byte[] shaID = null;

		// Handle SHA-1 and SHA-256 hashes
		if (hash.length == 20) {
			shaID = sha1ID;
		} else if (hash.length == 32) {
			shaID = sha256ID;
		}

		if (shaID == null) {
			throw new IllegalArgumentException(
					"Hash size must be 20 for SHA1 or 32 for SHA256.");
		}

		// create a buffer big enough to hold the digest and the id
		byte[] baHashWithAlgID = new byte[shaID.length + hash.length];

		// copy the ID and the digest to baHashWithAlgID[]
		for (int x = 0; x < shaID.length; x++) {
			baHashWithAlgID[x] = shaID[x];
		}

		for (int y = 0; y < hash.length; y++) {
			baHashWithAlgID[shaID.length + y] = hash[y];
		}

		Signature signatureAlgoritm;
		try {
			// NONEwithRSA applies PKCS#1 padding to the input as given, so the prefix must already
			// be present for a standard verifier to recognise the digest.
			signatureAlgoritm = Signature.getInstance("NONEwithRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Can not get Signature:", e);
		}

		// initSign throws InvalidKeyException for a key that is not an RSA private key.
		signatureAlgoritm.initSign(privateKey);

		signatureAlgoritm.update(baHashWithAlgID);

		byte[] sigasBA = signatureAlgoritm.sign(); // actual signature
													// functionality

		return sigasBA;
	}
}
