// Stand-in for the Orchestra server's API (emds.*): a bounded cache that drops its oldest entries first.
package emds.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class FifoCache<K, V>
{
	public static final int DEFAULT_MAX_SIZE = 1000;

	private final int maxSize;
	private final LinkedHashMap<K, V> entries;

	public FifoCache()
	{
		this.maxSize = DEFAULT_MAX_SIZE;
		this.entries = new LinkedHashMap<K, V>(16, 0.75f, false)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > FifoCache.this.maxSize;
			}
		};
	}

	public synchronized boolean containsKey(K key)
	{
		return entries.containsKey(key);
	}

	public synchronized V get(K key)
	{
		return entries.get(key);
	}

	public synchronized void put(K key, V value)
	{
		entries.put(key, value);
	}

	public synchronized void remove(K key)
	{
		entries.remove(key);
	}

	public synchronized void clear()
	{
		entries.clear();
	}
}
