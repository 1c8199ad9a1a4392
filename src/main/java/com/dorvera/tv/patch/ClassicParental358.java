/*
 * Routes a content selection or detail-open request through parental checks when the session's UI
 * style is "classic", reaching app classes only by reflection. guarded() finds the owning Activity
 * and either calls the owner's selector method directly or hands the request to LiveStateGuard.
 * openTv() records a catalog/profile scope, asks ParentalGuard whether a PIN is needed for an
 * adult item, and runs the open step either immediately or as the PIN dialog's success callback.
 * All failures are logged and swallowed, so callers never see an exception.
 */
package com.dorvera.tv.patch;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ClassicParental358 {
    private ClassicParental358() {}

    /**
     * Looks only at methods declared on the runtime class itself, so a method inherited from a
     * superclass raises NoSuchMethodException.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Builds a new SessionManager through its Context constructor on every call; nothing is
     * cached.
     */
    private static Object session(Context context) throws Exception {
        return Class.forName("com.dorvera.tv.utils.SessionManager")
                .getConstructor(Context.class)
                .newInstance(context);
    }

    /**
     * True only when getUiStyle returns exactly "classic"; null or any other value means
     * non-classic.
     */
    private static boolean classic(Context context) throws Exception {
        return "classic".equals(
                call(session(context), "getUiStyle", new Class<?>[0]));
    }

    // Follows up to five "activity" or "this$0" references (searching the
    // class hierarchy for each) until an Activity is reached.
    private static Activity findActivity(Object value) throws Exception {
        // Returns null when a hop finds no non-null field or when five hops pass without reaching
        // an Activity.
        for (int depth = 0; value != null && depth < 5; depth++) {
            if (value instanceof Activity) return (Activity) value;

            Object next = null;
            // "activity" is tried before "this$0", and the first non-null value found in either
            // the class or any superclass wins.
            for (String name : new String[]{"activity", "this$0"}) {
                for (Class<?> cls = value.getClass(); cls != null; cls = cls.getSuperclass()) {
                    try {
                        Field field = cls.getDeclaredField(name);
                        field.setAccessible(true);
                        next = field.get(value);
                        if (next != null) break;
                    } catch (NoSuchFieldException ignored) {}
                }
                if (next != null) break;
            }
            value = next;
        }
        return null;
    }

    // Invokes the single-argument method with the given name that accepts the item.
    private static void direct(Object owner, Object item, String selector) throws Exception {
        // Takes the first matching overload in getDeclaredMethods order; isInstance lets a
        // parameter of a supertype of the item match.
        for (Method overload : owner.getClass().getDeclaredMethods()) {
            Class<?>[] types = overload.getParameterTypes();
            if (overload.getName().equals(selector)
                    && types.length == 1 && types[0].isInstance(item)) {
                overload.setAccessible(true);
                overload.invoke(owner, item);
                return;
            }
        }
        // Reached when no overload fits; guarded() catches this and only logs it.
        throw new NoSuchMethodException(selector);
    }

    /**
     * Does nothing when no Activity is found, the item is null, or the Activity is finishing or
     * destroyed.
     */
    public static void guarded(Object owner, Object item, String selector) {
        try {
            Activity host = findActivity(owner);
            if (host == null || item == null
                    || host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (!classic(host)) {
                direct(owner, item, selector);
                return;
            }
            Class.forName("com.dorvera.tv.utils.LiveStateGuard")
                    .getMethod("guarded", Object.class, Object.class, String.class)
                    .invoke(null, owner, item, selector);
        } catch (Exception ignored) {
            Log.e("ClassicParental358", "Unable to validate classic selection");
        }
    }

    /**
     * Joins the catalog scope key and the active profile id, e.g. "home" and 3 give "home_p3"; a
     * null part becomes the text "null".
     */
    private static String scope(Context context) throws Exception {
        Object catalog = Class.forName("com.dorvera.tv.utils.PlaylistCatalogStore")
                .getMethod("scopeKey", Context.class)
                .invoke(null, context);
        Object profile = call(session(context), "getActiveProfileId", new Class<?>[0]);
        return catalog + "_p" + profile;
    }

    public static void openTv(Object companion, Context context, Object item, int episode) {
        try {
            // Movie detection depends only on the runtime simple class name being "MovieEntity".
            boolean movie = item != null
                    && item.getClass().getSimpleName().equals("MovieEntity");
            if (item == null) return;
            Activity host = context instanceof Activity ? (Activity) context : null;
            boolean protectedMode = classic(context);
            if (protectedMode && (host == null || host.isFinishing() || host.isDestroyed())) {
                return;
            }
            // Outside protected mode the identity stays empty and is never compared.
            String identity = protectedMode ? scope(context) : "";

            // Opens the detail only if the host is still alive and the catalog/profile
            // scope has not changed since the selection was made.
            Runnable proceed = () -> {
                try {
                    if (protectedMode
                            && (host.isFinishing()
                                    || host.isDestroyed()
                                    || !identity.equals(scope(context)))) {
                        return;
                    }
                    // The parameter type passed is item.getClass() itself, so the companion must
                    // declare that exact type; movies use the two-argument overload and everything
                    // else also passes the episode.
                    if (movie) {
                        call(companion, "startClassicDirect358",
                                new Class<?>[]{Context.class, item.getClass()},
                                context, item);
                    } else {
                        call(companion, "startClassicDirect358",
                                new Class<?>[]{Context.class, item.getClass(), int.class},
                                context, item, episode);
                    }
                } catch (Exception ignored) {
                    Log.e("ClassicParental358", "Unable to open classic detail");
                }
            };

            if (protectedMode) {
                Class<?> guard = Class.forName("com.dorvera.tv.utils.ParentalGuard");
                boolean enabled = ((Boolean) guard.getMethod("isParentalEnabled", Context.class)
                        .invoke(null, context)).booleanValue();
                boolean kids = ((Boolean) guard.getMethod("isKids", Context.class)
                        .invoke(null, context)).booleanValue();
                boolean adult = ((Boolean) Class.forName("com.dorvera.tv.utils.LiveStateGuard")
                        .getMethod("isAdultItem", Context.class, Object.class)
                        .invoke(null, context, item)).booleanValue();
                // A PIN is required only for adult items when parental control or kids mode is on;
                // proceed is the success callback and no cancel callback is given.
                if ((enabled || kids) && adult) {
                    guard.getMethod("showPinDialog", Activity.class, String.class,
                            String.class, Runnable.class, Runnable.class)
                            .invoke(null, host, "Contenido para adultos",
                                    "Ingresa tu PIN de control parental",
                                    proceed, null);
                    return;
                }
            }
            // Runs synchronously when not in classic mode or when no PIN is needed.
            proceed.run();
        } catch (Exception ignored) {
            Log.e("ClassicParental358", "Unable to validate classic detail");
        }
    }

}
