/*
 * Keeps image memory low. configure gives a Glide builder smaller memory-cache, bitmap-pool,
 * array-pool and disk-cache sizes, chosen by low, and does it all through reflection; if any step
 * throws, Glide keeps its own defaults. track records activities in a weak set, and register adds
 * one process-wide memory callback the first time configure succeeds or an activity is tracked.
 * Under memory pressure, trim visits each tracked activity and uses clear on any detached view
 * held in its homeView, moviesView or seriesView field, cancelling image requests, adapter jobs
 * and tagged calls. It then nulls that field and finally calls Similar355.clear.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvera.tv.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Containment component: limits Glide's memory/disk and releases references when Android requests memory.
 */
public final class Memory356 {

    /**
     * Weak keys let finished activities be collected without any untrack call; the set view over
     * the map gives plain add and iteration.
     */
    private static final Set<Activity> activities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Cached answer of low; null means it has not been computed yet, and volatile makes a value
     * written by one thread visible to others.
     */
    private static volatile Boolean constrained;
    /**
     * Makes register add the component callback only once per process.
     */
    private static boolean registered;

    /**
     * Treats the device as constrained if the system marks it low-RAM, the app heap class is 128
     * MB or less, or total RAM is at most 2 GiB (2 × 1024³ bytes). For example, a 3 GiB device
     * with a 192 MB heap class is not constrained. The result is cached in constrained, so later
     * calls skip the system query.
     */
    public static boolean low(Context context) {
        Boolean cached = constrained;
        if (cached != null) return cached;

        boolean value;
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            value = manager.isLowRamDevice()
                    || manager.getMemoryClass() <= 128
                    || info.totalMem <= 2L * 1024L * 1024L * 1024L;
        } catch (Exception e) {
            // If the service or memory query fails, the device is assumed constrained so the
            // smaller limits apply.
            value = true;
        }
        constrained = value;
        return value;
    }

    /**
     * Searches the runtime class and then each superclass for a declared method with this name and
     * parameter count, makes it accessible and invokes it. A same-arity overload that rejects the
     * arguments is skipped. An exception thrown inside the invoked method surfaces as
     * InvocationTargetException, and no match at all throws NoSuchMethodException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterTypes().length != args.length) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalArgumentException ignored) {
                    // Another overload with the same arity; keep searching.
                }
            }
            type = type.getSuperclass();
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads the field from the nearest class up the hierarchy that declares it; any failure moves
     * on to the superclass. Returns null when no class has the field, which callers cannot tell
     * apart from a field holding null.
     */
    private static Object get(Object target, String name) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Exception ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Writes the first field with this name found up the hierarchy and returns silently if none
     * exists; access errors still propagate to the caller.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
    }

    /** Applies Glide's initial limits; if any API changes it reverts to defaults. */
    public static void configure(Object builder, Context context) {
        try {
            boolean low = low(context);
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            // Unconstrained devices already have a heap class above 128 MB, so heap/12 is clamped
            // to 12..24 MB. A 192 MB class gives 16 MB memory and an 8 MB pool; 512 gives 42,
            // capped at 24 MB and a 12 MB pool.
            long memoryMb = low ? 8 : Math.max(12, Math.min(24, manager.getMemoryClass() / 12));
            long poolMb = low ? 4 : memoryMb / 2;

            Class<?> lru =
                    Class.forName("com.bumptech.glide.load.engine.cache.LruResourceCache");
            call(builder, "setMemoryCache",
                    lru.getConstructor(long.class).newInstance(memoryMb * 1024L * 1024L));

            Class<?> bitmapPool =
                    Class.forName("com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool");
            call(builder, "setBitmapPool",
                    bitmapPool.getConstructor(long.class)
                            .newInstance(poolMb * 1024L * 1024L));

            Class<?> arrayPool =
                    Class.forName("com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool");
            // The array pool uses an int constructor: 1 MB when constrained, 2 MB otherwise.
            call(builder, "setArrayPool",
                    arrayPool.getConstructor(int.class)
                            .newInstance((low ? 1 : 2) * 1024 * 1024));

            Class<?> disk = Class.forName(
                    "com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory");
            // The factory gets the application context so it holds no activity; the disk cache is
            // 48 MB when constrained and 96 MB otherwise.
            Constructor<?> constructor = disk.getConstructor(Context.class, long.class);
            call(builder, "setDiskCache",
                    constructor.newInstance(context.getApplicationContext(),
                            (low ? 48L : 96L) * 1024L * 1024L));
            // Reached only if every limit was applied; after a failure, the callback is left for
            // track to register.
            register(context);
        } catch (Exception e) {
            // Continue with Glide's defaults.
        }
    }

    /**
     * Adding the same activity again changes nothing, because the set ignores duplicates.
     */
    public static void track(Activity activity) {
        activities.add(activity);
        register(activity);
    }

    private static void register(Context context) {
        if (registered) return;
        registered = true;
        // Registered on the application context so the callback lives as long as the process
        // rather than one activity.
        context.getApplicationContext().registerComponentCallbacks(
                new ComponentCallbacks2() {
                    @Override
                    public void onConfigurationChanged(android.content.res.Configuration c) {
                    }

                    @Override
                    public void onLowMemory() {
                        trim();
                    }

                    @Override
                    public void onTrimMemory(int level) {
                        // Trims on RUNNING_LOW, RUNNING_CRITICAL and MODERATE or higher, which
                        // includes COMPLETE. RUNNING_MODERATE, UI_HIDDEN and BACKGROUND fall
                        // outside these values and do not trim.
                        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                            trim();
                        }
                    }
                });
    }

    /**
     * Matches RecyclerView by class name along the superclass chain, so subclasses count without a
     * compile-time dependency on the library.
     */
    private static boolean recycler(View view) {
        Class<?> type = view.getClass();
        while (type != null) {
            if (type.getName().equals("androidx.recyclerview.widget.RecyclerView")) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Each release step has its own try, so one failure does not stop the others or the recursion
     * into children.
     */
    private static void clear(View view) {
        if (view instanceof ImageView) {
            try {
                Class<?> glide = Class.forName("com.bumptech.glide.Glide");
                // Glide.with(View) returns the request manager, whose clear(View) cancels the load
                // bound to that view.
                Object request = glide.getMethod("with", View.class).invoke(null, view);
                call(request, "clear", view);
            } catch (Exception ignored) {
            }
        }
        if (recycler(view)) {
            try {
                Object adapter = view.getClass().getMethod("getAdapter").invoke(view);
                // Adapters without cancelJobs throw NoSuchMethodException, which is swallowed.
                if (adapter != null) call(adapter, "cancelJobs");
            } catch (Exception ignored) {
            }
        }
        // Any object stored under tag_logo_call is cancelled through its cancel method.
        Object tag = view.getTag(R.id.tag_logo_call);
        if (tag != null) {
            try {
                call(tag, "cancel");
            } catch (Exception ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clear(group.getChildAt(i));
            }
        }
    }

    private static void trim() {
        // Iterates over a copy, so calls to track and entries leaving the weak map during the loop
        // do not disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            String[] names = {"homeView", "moviesView", "seriesView"};
            for (String name : names) {
                try {
                    Object value = get(activity, name);
                    // Only views with no parent, that is, not currently in a hierarchy, are
                    // released; the field is then nulled so the activity stops holding the view.
                    if (value instanceof View && ((View) value).getParent() == null) {
                        clear((View) value);
                        set(activity, name, null);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Runs after all activities are processed, even when none are tracked.
        Similar355.clear();
    }
}
