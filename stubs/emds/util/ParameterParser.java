// Stand-in for the Orchestra server's API (emds.*): fills the $(NAME) placeholders of a text template.
package emds.util;

import java.util.Map;

/**
 * A placeholder is "$(" NAME ")"; a name missing from the values stays as it is, a name with a null value becomes "".
 */
public class ParameterParser
{
	private final String template;

	public ParameterParser(String template)
	{
		this.template = template;
	}

	public String buildTextString(Map<String, String> values)
	{
		return fill(values);
	}

	public String buildText(Map<String, Object> values)
	{
		return fill(values);
	}

	private String fill(Map<String, ?> values)
	{
		StringBuilder result = new StringBuilder(template.length());
		int position = 0;
		while (true)
		{
			int start = template.indexOf("$(", position);
			if (start < 0)
			{
				break;
			}
			int end = template.indexOf(')', start + 2);
			if (end < 0)
			{
				break;
			}
			String name = template.substring(start + 2, end);
			result.append(template, position, start);
			if (values != null && values.containsKey(name))
			{
				Object value = values.get(name);
				result.append(value == null ? "" : String.valueOf(value));
			}
			else
			{
				result.append(template, start, end + 1);
			}
			position = end + 1;
		}
		result.append(template, position, template.length());
		return result.toString();
	}
}
