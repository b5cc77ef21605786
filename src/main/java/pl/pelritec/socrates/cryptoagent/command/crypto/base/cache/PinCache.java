/*
 * Keeps PINs in memory, keyed by slot and a qualified flag, each with an optional lifetime in
 * seconds and an optional use limit. add stores a PinEntry built from the given pin and replaces
 * any earlier entry for the key along with its timer. get returns a new PinEntry and evicts the
 * entry once its uses reach the limit. A daemon Timer per key evicts the entry when its lifetime
 * ends. Eviction clears the stored PIN, drops it and cancels the key's timer, all under this
 * instance's lock.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.cache;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

@Singleton
public class PinCache {
	private Map<Map.Entry<String, Boolean>, CountedPin> cache = new HashMap<Map.Entry<String,Boolean>, CountedPin>();
	private Map<Map.Entry<String, Boolean>, Timer> timers = new HashMap<Map.Entry<String,Boolean>, Timer>();
	
	public synchronized void add(String slot, boolean qualified, PinEntry pin, Integer seconds, Integer invocations) {
		// A zero or negative lifetime or use limit stores nothing and leaves any existing entry as
		// it is; null means no limit of that kind.
		if ((seconds != null && seconds <= 0) || (invocations != null && invocations <= 0))
			return;
		
		AbstractMap.SimpleImmutableEntry<String, Boolean> key = key(slot, qualified);
		cache.put(key, new CountedPin(new PinEntry(pin), invocations));
		
		// a previously scheduled expiry of this key is dropped
		cancelExpiry(key);
		if (seconds != null)
			scheduleExpiry(key, seconds);
	}
	
	public synchronized PinEntry get(String slot, boolean qualified) {
		return findPin(key(slot, qualified));
	}
	
	public synchronized void remove(String slot, boolean qualified) {
		evict(key(slot, qualified));
	}
	
	/*
	 * Does the actual get job with synchronization
	 */
	private synchronized PinEntry findPin(AbstractMap.SimpleImmutableEntry<String, Boolean> key) {
		if (!contains(key))
			return null;
		
		// getPin counts this read before the finally check. With a limit of 2, the first get
		// leaves the count at 1 and keeps the entry; the second makes it 2, returns the PIN and
		// then evicts it.
		CountedPin counted = cache.get(key);
		try {
			// The returned PinEntry is built before the finally block runs evict, so the last
			// allowed read still gets its value.
			return new PinEntry(counted.getPin());
		} finally {
			if (counted.invocationsExceeded())
				evict(key);
		}
	}
	
	private synchronized void evict(AbstractMap.SimpleImmutableEntry<String, Boolean> key) {
		if (contains(key)) {
			cache.get(key).getPin().clear();
			cache.remove(key);
		}
		// The timer is cancelled even when no PIN is stored, so a remove on an absent key still
		// stops a pending timer.
		cancelExpiry(key);
	}
	
	private synchronized boolean contains(AbstractMap.SimpleImmutableEntry<String, Boolean> key) {
		return cache.containsKey(key) && cache.get(key) != null;
	}
	
	private void scheduleExpiry(final AbstractMap.SimpleImmutableEntry<String, Boolean> key, Integer seconds) {
		TimerTask task = new TimerTask() {
			
			@Override
			public synchronized void run() {
				evict(key);
			}
		};
		
		// Each key gets its own daemon Timer, which does not keep the JVM alive; cancelExpiry
		// stops it when the key is replaced or evicted.
		Timer timer = new Timer(true);
		long milis = TimeUnit.SECONDS.toMillis(seconds);
		timer.schedule(task, milis);
		
		timers.put(key, timer);
	}
	
	private void cancelExpiry(AbstractMap.SimpleImmutableEntry<String, Boolean> key) {
		if (hasTimer(key)) {
			timers.get(key).cancel();
			timers.remove(key);
		}
	}
	
	private boolean hasTimer(AbstractMap.SimpleImmutableEntry<String, Boolean> key) {
		return timers.containsKey(key) && timers.get(key) != null;
	}
	
	/**
	 * A new pair works as a map key on every call because SimpleImmutableEntry compares by slot
	 * and flag.
	 */
	private AbstractMap.SimpleImmutableEntry<String, Boolean> key(String slot, boolean qualified) {
		return new AbstractMap.SimpleImmutableEntry<String, Boolean>(slot, qualified);
	}
}
