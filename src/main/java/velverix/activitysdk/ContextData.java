/*
 * Read-only view over a map of context values that gives each value back as a string, or null when
 * the key is absent.
 */
package velverix.activitysdk;

import java.util.Map;

public class ContextData
{
	private Map<String, ?> values;

	public ContextData(Map<String, ?> values)
	{
		this.values = values;
	}

	//	key: a lower-case VotingTypeString name
	public String get(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
}
