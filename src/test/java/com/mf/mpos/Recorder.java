/*
 * Collects calls made on a listener interface through a dynamic proxy, storing each as its method
 * name followed by its arguments. await repeatedly runs the main looper, removes and returns the
 * first matching call, and fails after its polling rounds run out.
 */
package com.mf.mpos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Records the callbacks of a listener interface, and waits for them while running the main looper. */
public class Recorder implements InvocationHandler {
	private final List<Object[]> calls = new ArrayList<>();

	public static <T> T listener(Class<T> type, Recorder recorder) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, recorder));
	}

	@Override
	public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Exception {
		// Object methods such as equals, hashCode and toString are invoked on the recorder itself
		// instead of being recorded.
		if (m.getDeclaringClass() == Object.class) {
			return m.invoke(this, args);
		}
		Object[] call = new Object[1 + (args == null ? 0 : args.length)];
		call[0] = m.getName();
		if (args != null) {
			System.arraycopy(args, 0, call, 1, args.length);
		}
		calls.add(call);
		// Returning null suits void callbacks only, because a listener method with a primitive
		// return type would throw a NullPointerException here.
		return null;
	}

	/** Takes the first call of that name, its arguments from index 1, running poke meanwhile. */
	public Object[] await(String name, Runnable poke) throws InterruptedException {
		// 1000 rounds with a 10 ms sleep each allow at least about 10 seconds before failing.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						// Returning straight after the removal means the loop never continues over
						// the changed list.
						calls.remove(call);
						return call;
					}
				}
			}
			if (poke != null) {
				poke.run();
			}
			Thread.sleep(10);
		}
		fail("no " + name + " in " + names());
		return null;
	}

	public Object[] await(String name) throws InterruptedException {
		return await(name, null);
	}

	public synchronized List<Object> names() {
		List<Object> names = new ArrayList<>();
		for (Object[] call : calls) {
			names.add(call[0]);
		}
		return names;
	}
}
