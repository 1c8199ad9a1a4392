/*
 * Runs catalog ranking and similar-item lookups on a small background pool and returns results
 * through Kotlin continuations, so rankAsync and similarAsync behave as suspending calls. A scope
 * key from Content353.scopeKey marks the catalog generation; it is recorded by capture or read
 * when the work is submitted. Before and after the work, that key is compared with the current
 * one, the owner's activity is checked for finishing or destruction, and the coroutine Job is
 * checked for activity. Any failed check turns the result into a CancellationException failure.
 * The owner's context is found by reading its this$0 and activity fields reflectively, and similar
 * results can also be pushed into a list view's adapter.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class Perf352 {
    /**
     * Holds scope keys recorded by capture, with weak owner keys so an owner that is never
     * submitted does not stay reachable; submit removes the entry.
     */
    private static final Map<Object, String> SCOPES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Two threads and at most eight waiting tasks; with AbortPolicy the eleventh concurrent task
     * is refused with RejectedExecutionException, which both entry paths catch.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Dorvera-catalog");
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            },
            new ThreadPoolExecutor.AbortPolicy());

    private Perf352() {}

    /**
     * Searches the owner's class and then each superclass for a field of this name; returns null
     * for a null owner, for a field found nowhere, or for any access failure.
     */
    private static Object field(Object owner, String name) {
        if (owner == null) return null;
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses this$0 if it is a Context, otherwise that holder's activity field; returns null when
     * neither is a Context.
     */
    private static Context context(Object owner) {
        Object holder = field(owner, "this$0");
        if (holder instanceof Context) return (Context) holder;
        Object activity = field(holder, "activity");
        return activity instanceof Context ? (Context) activity : null;
    }

    private static String scope(Context context) {
        return context == null ? "" : Content353.scopeKey(context);
    }

    /**
     * A null or non-Activity context skips the lifecycle check. An empty scope never matches, and
     * a null context yields an empty current scope, so a null context always fails.
     */
    private static boolean valid(Context context, String scope) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return !scope.isEmpty() && scope.equals(scope(context));
    }

    /**
     * Only label 0 records the scope, so later calls with other labels keep the first value.
     */
    public static void capture(Object owner, int label) {
        if (label == 0) {
            SCOPES.put(owner, scope(context(owner)));
        }
    }

    /**
     * An empty coroutine context counts as active, as does a context without a Job; if the
     * reflective Job lookup fails, the call counts as inactive.
     */
    private static boolean active(Continuation<?> c) {
        CoroutineContext ctx = c.getContext();
        if (ctx == EmptyCoroutineContext.INSTANCE) return true;
        try {
            Class<?> job = Class.forName("kotlinx.coroutines.Job");
            Object key = job.getField("Key").get(null);
            Object handle = ctx.get((CoroutineContext.Key) key);
            return handle == null || Boolean.TRUE.equals(job.getMethod("isActive").invoke(handle));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Object cancelled() {
        return ResultKt.createFailure(new CancellationException("Catalog changed or load cancelled"));
    }

    /**
     * getOrThrow returns the value directly if the continuation was already resumed, or the
     * suspension marker while the pool runs the work; it throws when the resumed value is a
     * failure.
     */
    private static Object submit(final Iterable<?> source, final Object owner,
                                 Continuation<?> continuation, final boolean ranked) {
        final SafeContinuation<Object> safe =
                new SafeContinuation<>(IntrinsicsKt.intercepted((Continuation<Object>) continuation));
        final Context context = context(owner);
        final String captured = SCOPES.remove(owner);
        // A scope saved by capture takes precedence over the current one, so a catalog switch
        // between capture and submission is detected.
        final String generation = captured != null ? captured : scope(context);
        final Continuation<?> callback = continuation;
        Runnable work = new Runnable() {
            @Override public void run() {
                Object result = Collections.emptyList();
                try {
                    // Validity is checked before the work and again right after it, so a catalog
                    // change during ranking or lookup yields a cancellation instead of a stale
                    // list.
                    if (!active(callback) || !valid(context, generation)) {
                        result = cancelled();
                    } else {
                        Class<?> ui = Class.forName("com.dorvera.tv.utils.ContentUi351");
                        if (ranked) {
                            result = Content353.rank(source, owner);
                        } else {
                            ui.getMethod("similar", Iterable.class, Object.class);
                            result = Similar355.local(source, owner);
                        }
                        if (!active(callback) || !valid(context, generation)) result = cancelled();
                    }
                } catch (Exception ignored) {}
                // An exception in the work leaves the empty list as the result; this last check
                // can still turn it into a cancellation.
                if (!active(callback) || !valid(context, generation)) result = cancelled();
                if (!ranked && active(callback) && valid(context, generation)) {
                    // The target is $rvSimilar, or $list when $rvSimilar is null; only a View
                    // target gets a refresh.
                    final Object target = field(owner, "$rvSimilar") != null
                            ? field(owner, "$rvSimilar") : field(owner, "$list");
                    if (target instanceof View) {
                        Similar355.refresh(source, owner, (View) target, items -> {
                            // The refresh callback checks the scope again and leaves a focused
                            // list unchanged. It calls updateItems on adapters whose class name
                            // ends in TvCardAdapter and submitList on any other; failures are
                            // ignored.
                            if (!valid(context, generation)) return;
                            try {
                                if (((View) target).hasFocus()) return;
                                Object adapter = target.getClass().getMethod("getAdapter").invoke(target);
                                if (adapter == null) return;
                                String method = adapter.getClass().getName().endsWith("TvCardAdapter")
                                        ? "updateItems" : "submitList";
                                adapter.getClass().getMethod(method, List.class).invoke(adapter, items);
                            } catch (Exception ignored) {}
                        });
                    }
                }
                // Resumes the continuation at the end of the task with the list, the empty list or
                // the cancellation failure.
                safe.resumeWith(result);
            }
        };
        try {
            WORKER.execute(work);
        } catch (RejectedExecutionException ignored) {
            // Queue full: resume right away instead of waiting for the bounded pool.
            safe.resumeWith(active(callback) && valid(context, generation)
                    ? Collections.emptyList() : cancelled());
        }
        return safe.getOrThrow();
    }

    public static Object similarAsync(Iterable<?> a, Object o, Continuation<?> c) { return submit(a, o, c, false); }

    public static Object rankAsync(Iterable<?> a, Object o, Continuation<?> c) { return submit(a, o, c, true); }

    /**
     * Unlike submit, this always uses the current scope as the generation and has no continuation.
     * Local results are posted to the view and delivered only while it is attached and the scope
     * still matches; then Similar355.refresh receives the same consumer. A refused task is
     * dropped.
     */
    public static void similarForView(final Iterable<?> source, final Object owner,
                                      final View view, final Consumer<List<Object>> consumer) {
        final Context context = context(owner);
        final String generation = scope(context);
        try { WORKER.execute(new Runnable() {
            @Override public void run() {
                try {
                    if (!valid(context, generation)) return;
                    final List localItems = Similar355.local(source, owner);
                    view.post(() -> {
                        if (view.isAttachedToWindow() && valid(context, generation)) consumer.accept(localItems);
                    });
                    Similar355.refresh(source, owner, view, consumer);
                } catch (Exception ignored) {}
            }
        }); } catch (RejectedExecutionException ignored) {}
    }
}
