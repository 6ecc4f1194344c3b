// Stand-in for the Orchestra server's API (emds.*): Base64 coding, handed on to net.iharder.Base64.
package emds.epi.impl.util;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class Base64
{
	private Base64()
	{
	}

	/**
	 * Encodes the bytes; the options are those of net.iharder.Base64 (2 = GZIP, 8 = DO_BREAK_LINES, 16 = URL_SAFE, ...).
	 */
	public static String encodeBytes(byte[] source, int options)
	{
		try
		{
			return net.iharder.Base64.encodeBytes(source, options);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Base64 encoding failed", e);
		}
	}

	/**
	 * Decodes Base64 text (gzipped data is unzipped).
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] decode(String text)
	{
		if (text == null)
		{
			throw new IllegalArgumentException("No Base64 text given");
		}
		try
		{
			return net.iharder.Base64.decode(text);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid Base64 text: " + e.getMessage(), e);
		}
	}
}
