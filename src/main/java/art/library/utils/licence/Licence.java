package art.library.utils.licence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cipher of the HTTP tokens: AES-GCM with a key drawn at random when the class loads, so a token
 * is accepted only by the running server that issued it, and a changed token is refused.
 */
public class Licence
{
	private static final SecureRandom random = new SecureRandom();
	private static final SecretKey key = newKey();

	private static SecretKey newKey()
	{
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, random);
			return generator.generateKey();
		}
		catch (Exception exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	public static String encrypt(String text) throws Exception
	{
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
	}

	public static String decrypt(String token) throws Exception
	{
		byte[] data = Base64.getUrlDecoder().decode(token);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
