package ixvarex.worklist.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and fills the pages the servlets send
 */
public class ServletUtil
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([^)]*)\\)");

	/**
	 * Reads the stream to its end and closes it
	 */
	public static byte[] readContent(InputStream in) throws IOException
	{
		try (InputStream stream = in)
		{
			return stream.readAllBytes();
		}
	}

	/**
	 * Returns the UTF-8 content with each $(name) of a key in values replaced by the value; other placeholders stay
	 */
	public static byte[] parsedBytes(byte[] content, Map<String, Object> values)
	{
		String text = new String(content, StandardCharsets.UTF_8);
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find())
		{
			String name = matcher.group(1);
			String replacement = values != null && values.containsKey(name) ? String.valueOf(values.get(name)) : matcher.group();
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString().getBytes(StandardCharsets.UTF_8);
	}
}
