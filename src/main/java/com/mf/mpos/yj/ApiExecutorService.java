/*
 * Runs the tasks of an object, one after another, on a single daemon worker thread. A front method
 * calls run with its own arguments. run takes the caller's name from the stack, strips a trailing
 * IApiReturn, picks the task method with that name and argument count, and queues it. Results are
 * posted to a handler on the main looper.
 */
package com.mf.mpos.yj;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a front's tasks one at a time on a worker thread of its own. run(args) invokes the task
 * method named like its caller; a trailing IApiReturn gets the result on the main thread.
 */
public class ApiExecutorService {
	private static final String TAG = "ApiExecutorService";
	private final Object tasks;
	private final Handler mainhandler;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	public ApiExecutorService(Object tasks, Context context) {
		this.tasks = tasks;
		mainhandler = new Handler(context.getMainLooper());
	}

	public void run(Object... args) {
		// Frame 1 is the direct caller, so run must be called from the front method whose name
		// matches the task, not through a helper.
		final String name = new Throwable().getStackTrace()[1].getMethodName();
		int n = args.length;
		final IApiReturn back = n > 0 && args[n - 1] instanceof IApiReturn ? (IApiReturn) args[--n] : null;
		final Object[] params = Arrays.copyOf(args, n);
		for (final Method m : tasks.getClass().getDeclaredMethods()) {
			// The first declared method with that name and argument count is used; argument types
			// are not compared.
			if (m.getName().equals(name) && m.getParameterTypes().length == n) {
				m.setAccessible(true);
				worker.execute(new Runnable() {
					public void run() {
						try {
							final Object result = m.invoke(tasks, params);
							if (back != null) {
								mainhandler.post(new Runnable() {
									public void run() {
										back.OnReturn(result);
									}
								});
							}
						} catch (Exception e) {
							// A failing task is only logged, and its callback is never posted.
							Log.e(TAG, name, e);
						}
					}
				});
				return;
			}
		}
		throw new IllegalArgumentException("no task " + name);
	}
}
