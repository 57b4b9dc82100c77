/*
 * Keeps listeners weakly and conveys events to each one still reachable; the enum and no-argument
 * conveyEvent overloads wrap their input in an event info first.
 */
package com.ellaza.android.mapbarmap.util.listener;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * <b>功能：</b>弱引用的事件对象管理器<br>
 * 
 * @see {@link Listener}
 */
public class WeakListeners<L extends Listener, E extends Enum<?>> implements Iterable<L> {
	
	private WeakHashMap<L, Object> references;

	public WeakListeners() {
		super();
		references = new WeakHashMap<L, Object>();
	}

	public void add(L l) {
		// The map values are unused, and adding the same listener twice keeps only one entry.
		references.put(l, null);
	}
	
	public void conveyEvent(final EventInfoBase info) {
		for (L l : references.keySet()) {
			invokingListener(l, info);
		}
	}

	public void conveyEvent(E e) {
		final EventInfoBase info = new EventInfoBase();
		info.setEvent(e);
		conveyEvent(info);
	}
	
	public void conveyEvent() {
		conveyEvent(new EventInfoBase());
	}

	protected void invokingListener(final L l, final EventInfoBase e) {
		// The checks run in this order, so a listener implementing several interfaces gets only
		// the first matching callback; any other Listener type throws.
		if (l instanceof Listener.SuccinctListener) {
			((Listener.SuccinctListener) l).onEvent();
		} else if (l instanceof Listener.SimpleListener) {
			((Listener.SimpleListener) l).onEvent(e.getEvent());
		} else if (l instanceof Listener.GenericListener) {
			((Listener.GenericListener) l).onEvent(e);
		} else {
			throw new RuntimeException("Illegal Listener");
		}
	}
	
	@Override
	public Iterator<L> iterator() {
		return references.keySet().iterator();
	}
}
