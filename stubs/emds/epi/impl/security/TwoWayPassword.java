// Stand-in for the Orchestra server's API (emds.*): reversible, URL-safe encryption of short texts (AES/GCM with the host's key).
package emds.epi.impl.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted form is the URL-safe Base64 (no padding) of a random 12-byte IV followed by the
 * AES/GCM cipher text, so it can go unencoded into URLs; a text that was not made here fails to decrypt.
 */
public final class TwoWayPassword
{
	private static final String HOST_SECRET = "Orchestra stand-in host secret: worklist request tokens and passwords";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();
	private static final SecretKeySpec key = createKey();

	private final String password;
	private final String encryptedPassword;

	private TwoWayPassword(String password, String encryptedPassword)
	{
		this.password = password;
		this.encryptedPassword = encryptedPassword;
	}

	/**
	 * From the clear text.
	 */
	public static TwoWayPassword createFromData(String text)
	{
		return new TwoWayPassword(text, encrypt(text));
	}

	/**
	 * From the encrypted form.
	 * @throws IllegalArgumentException when the text is not an encrypted form made with the host's key
	 */
	public static TwoWayPassword createFromEncryptedData(String encrypted)
	{
		return new TwoWayPassword(decrypt(encrypted), encrypted);
	}

	public String getPassword()
	{
		return password;
	}

	public String getEncryptedPassword()
	{
		return encryptedPassword;
	}

	private static String encrypt(String text)
	{
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			ByteBuffer buffer = ByteBuffer.allocate(iv.length + sealed.length);
			buffer.put(iv).put(sealed);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	private static String decrypt(String encrypted)
	{
		byte[] data = Base64.getUrlDecoder().decode(encrypted.trim());
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Not an encrypted text: it does not decrypt with the host's key", e);
		}
	}

	private static SecretKeySpec createKey()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(HOST_SECRET.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(digest, "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
