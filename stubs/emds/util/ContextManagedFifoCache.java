// Stand-in for the Orchestra server's API (emds.*): a bounded FIFO cache whose changes inside a runtime context take effect on commit.
package emds.util;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Changes made while a runtime context is open are seen by that context at once and by everybody
 * once the context has committed; a rollback discards them. Without an open context changes apply directly.
 */
public class ContextManagedFifoCache<K, V> extends FifoCache<K, V>
{
	private static final Object REMOVED = new Object();

	private final Map<RuntimeContext, Pending> pending = new IdentityHashMap<RuntimeContext, Pending>();

	@Override
	public boolean containsKey(K key)
	{
		Pending changes = pendingChanges(false);
		if (changes != null)
		{
			if (changes.changes.containsKey(key))
			{
				return changes.changes.get(key) != REMOVED;
			}
			if (changes.cleared)
			{
				return false;
			}
		}
		return super.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(K key)
	{
		Pending changes = pendingChanges(false);
		if (changes != null)
		{
			if (changes.changes.containsKey(key))
			{
				Object value = changes.changes.get(key);
				return value == REMOVED ? null : (V) value;
			}
			if (changes.cleared)
			{
				return null;
			}
		}
		return super.get(key);
	}

	@Override
	public void put(K key, V value)
	{
		Pending changes = pendingChanges(true);
		if (changes == null)
		{
			super.put(key, value);
			return;
		}
		changes.changes.remove(key);
		changes.changes.put(key, value);
	}

	@Override
	public void remove(K key)
	{
		Pending changes = pendingChanges(true);
		if (changes == null)
		{
			super.remove(key);
			return;
		}
		changes.changes.remove(key);
		changes.changes.put(key, REMOVED);
	}

	@Override
	public void clear()
	{
		Pending changes = pendingChanges(true);
		if (changes == null)
		{
			super.clear();
			return;
		}
		changes.changes.clear();
		changes.cleared = true;
	}

	private Pending pendingChanges(boolean create)
	{
		final RuntimeContext context = RuntimeContext.currentContext();
		if (context == null)
		{
			return null;
		}
		synchronized (pending)
		{
			Pending changes = pending.get(context);
			if (changes == null && create)
			{
				changes = new Pending();
				pending.put(context, changes);
				context.registerMember(new TransactionAdapter()
				{
					@Override
					public void close()
					{
						Pending ended;
						synchronized (pending)
						{
							ended = pending.remove(context);
						}
						if (ended != null && getProtocollState() == STATE_COMMITTED)
						{
							apply(ended);
						}
					}
				});
			}
			return changes;
		}
	}

	@SuppressWarnings("unchecked")
	private void apply(Pending changes)
	{
		synchronized (this)
		{
			if (changes.cleared)
			{
				super.clear();
			}
			for (Map.Entry<Object, Object> change : changes.changes.entrySet())
			{
				if (change.getValue() == REMOVED)
				{
					super.remove((K) change.getKey());
				}
				else
				{
					super.put((K) change.getKey(), (V) change.getValue());
				}
			}
		}
	}

	private static final class Pending
	{
		private final LinkedHashMap<Object, Object> changes = new LinkedHashMap<Object, Object>();
		private boolean cleared;
	}
}
