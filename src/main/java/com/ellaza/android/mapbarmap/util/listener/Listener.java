/*
 * Declares three callback shapes that WeakListeners picks between by type: no argument, the bare
 * enum event, or the whole event info object.
 */
package com.ellaza.android.mapbarmap.util.listener;

/**
 * <b>功能：</b>事件监听接口<br>所有的事件回调都泛型可以集成此接口，来满足<code>WeakListeners</code>类的泛型
 * @see {@link WeakListeners}
 */
public interface Listener {

	/**
	 * <b>功能：</b>简答的监听器<br>
	 */
	public interface SuccinctListener extends Listener {
		void onEvent();
	}

	public interface SimpleListener<E extends Enum<?>> extends Listener {
		void onEvent(E e);
	}

	public interface GenericListener<T extends EventInfoBase> extends Listener {
		void onEvent(T t);
	}
}
