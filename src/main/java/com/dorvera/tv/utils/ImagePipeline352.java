/*
 * Loads poster and hero artwork into ImageViews by driving Glide entirely through reflection, and
 * draws a Cover placeholder when no usable URL exists. poster and hero normalise the URL, size the
 * request from the view and a low-memory flag, and always apply it on the main thread. prepare
 * adjusts a Glide request built elsewhere, adding sizing, caching, placeholders and a rate-limited
 * retry listener. For hero art, hero first shows the best URL it already has. It then resolves a
 * backdrop on a two-thread pool by checking an in-memory LRU, then shared preferences, then HTTP
 * through discover, and redraws the waiting views only if their TAG_HERO ticket and the account
 * identity still match.
 */
package com.dorvera.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImagePipeline352 {
    /**
     * View tag keys: TAG_HERO holds the Ticket of the current hero request, TAG_MODEL the token of
     * the last URL shown, and TAG_BIND the URL that prepare bound to the view.
     */
    private static final int TAG_HERO = 2117410817;
    private static final int TAG_MODEL = 2117410818;
    private static final int TAG_BIND = 2117410819;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads and a 24-slot queue; AbortPolicy makes execute throw
     * RejectedExecutionException once both threads are busy and the queue is full, and hero
     * handles that by dropping its PENDING entry.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(24), r -> {
                Thread t = new Thread(r, "Artwork352");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Reflective lookup cache keyed by class, method name and the runtime classes of the
     * arguments; MISSING remembers keys that failed, so a repeated miss throws at once without
     * rescanning.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final Set<String> MISSING = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Access-ordered LinkedHashMap used as an LRU: each get moves an entry to the end, and a put
     * that reaches 181 entries drops the least recently used one. It is not thread-safe, so every
     * access here is inside synchronized (CACHE).
     */
    private static final Map<String, Art> CACHE = new LinkedHashMap<String, Art>(128, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Art> eldest) {
            return size() > 180;
        }
    };
    /**
     * Hero lookups in flight, keyed like CACHE, each holding every view that waits on that key, so
     * only one background lookup runs per key; guarded by synchronized (PENDING).
     */
    private static final Map<String, List<WeakReference<ImageView>>> PENDING = new HashMap<>();
    /**
     * Last failure time per URL for the retry listener in prepare, capped at 180 URLs in the same
     * way as CACHE.
     */
    private static final Map<String, Long> RETRIES = new LinkedHashMap<String, Long>(128, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 180;
        }
    };
    /**
     * One Session per application context; the WeakHashMap drops an entry once its context is no
     * longer strongly reachable.
     */
    private static final Map<Context, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<Context, Session>());
    /**
     * Preload throttle: a URL preloaded within the last 60 seconds is skipped, and at most 40 URLs
     * are remembered.
     */
    private static final Map<String, Long> PREFETCHED = new LinkedHashMap<String, Long>(40, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 40;
        }
    };

    /**
     * Credentials read from the reflected session manager, plus identity, a digest of server, user
     * and password that prefixes hero cache keys. A Session is replaced rather than changed when
     * the credentials change, so a reference taken earlier keeps consistent values.
     */
    private static final class Session {
        final Object manager;
        String identity = "", server = "", user = "", password = "";
        long checked;
        Session(Object manager) { this.manager = manager; }
    }

    /**
     * Resolved backdrop URL with an absolute wall-clock expiry; an empty url records that the
     * lookup found nothing until expires.
     */
    private static final class Art {
        final String url;
        final long expires;
        Art(String url, long expires) { this.url = url; this.expires = expires; }
    }

    /**
     * Stored under TAG_HERO so a late lookup result can check that the view still wants the same
     * key, and knows whether to load it at the tv size.
     */
    private static final class Ticket {
        final String key;
        final boolean tv;
        Ticket(String key, boolean tv) { this.key = key; this.tv = tv; }
    }

    /**
     * Opaque placeholder: a dark diagonal gradient, a rounded frame outline and a filled play
     * triangle, all scaled from side, which is a fifth of the shorter bound.
     */
    public static final class Cover extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean hero;
        Cover(boolean hero) { this.hero = hero; }
        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, 0xff18293f, 0xff24182d, Shader.TileMode.CLAMP));
            canvas.drawRect(r, paint);
            paint.setShader(null);
            // Example: 400x600 bounds give side 80, so the frame is 112x80 with corner radius 8
            // and a stroke width of 3.6.
            float side = Math.min(r.width(), r.height()) * .2f, cx = r.exactCenterX(), cy = r.exactCenterY();
            paint.setColor(0xff708099);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, side * .045f));
            float w = side * .7f, h = side * .5f, rd = side * .1f;
            canvas.drawRoundRect(cx - w, cy - h, cx + w, cy + h, rd, rd, paint);
            // Switches to FILL after the frame so the triangle is painted solid in the same grey.
            paint.setStyle(Paint.Style.FILL);
            // Play triangle centred inside the frame
            Path p = new Path();
            float left = cx - side * .18f, half = side * .25f;
            p.moveTo(left, cy - half);
            p.lineTo(cx + side * .28f, cy);
            p.lineTo(left, cy + half);
            p.close();
            canvas.drawPath(p, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * OPAQUE because the gradient covers every pixel of the bounds with opaque colours.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Maps primitive parameter types to their wrappers so isInstance can match autoboxed
     * arguments; only int, float and boolean are mapped, and other primitive parameters never
     * match a non-null argument.
     */
    private static Class<?> box(Class<?> c) {
        if (c == int.class) return Integer.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        return c;
    }

    // Reflective invocation by name and argument types; lookups and misses are cached.
    private static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call: the lookup uses that class and invoke gets a null
        // receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        StringBuilder key = new StringBuilder(c.getName()).append('#').append(name);
        // Example: call(request, "override", 300, 450) is cached under the request class plus
        // "#override:java.lang.Integer:java.lang.Integer"; a null argument adds "null" and matches
        // any parameter type.
        for (Object arg : args) key.append(':').append(arg == null ? "null" : arg.getClass().getName());
        String k = key.toString();
        Method m = METHODS.get(k);
        if (m == null) {
            if (MISSING.contains(k)) throw new NoSuchMethodException(name);
            // Walks the declared methods up the superclass chain, including non-public ones, and
            // takes the first method with the right name, argument count and compatible arguments.
            for (Class<?> q = c; q != null; q = q.getSuperclass()) {
                for (Method candidate : q.getDeclaredMethods()) {
                    if (!candidate.getName().equals(name) || candidate.getParameterTypes().length != args.length) continue;
                    Class<?>[] types = candidate.getParameterTypes();
                    boolean match = true;
                    for (int i = 0; i < types.length && match; i++) {
                        match = args[i] == null || box(types[i]).isInstance(args[i]);
                    }
                    if (match) {
                        m = candidate;
                        break;
                    }
                }
                if (m != null) break;
            }
            if (m == null) {
                MISSING.add(k);
                throw new NoSuchMethodException(name);
            }
            // Needed so that non-public methods found above can be invoked.
            m.setAccessible(true);
            METHODS.put(k, m);
        }
        // An exception thrown by the target method arrives wrapped in InvocationTargetException.
        return m.invoke(target instanceof Class ? null : target, args);
    }

    /**
     * Calls a no-argument getter and returns its String.valueOf; a null target, a null result or
     * any failure gives "", so callers test isEmpty rather than null.
     */
    private static String get(Object target, String name) {
        if (target == null) return "";
        try {
            Object value = call(target, name);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the first 16 bytes of the SHA-256 of the UTF-8 text as 32 lowercase hex characters,
     * falling back to the hex of String.hashCode if hashing fails. Example: byte 0xA3 is 163,
     * giving the characters 'a' then '3'.
     */
    private static String digest(String text) {
        try {
            byte[] b = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            char[] hex = "0123456789abcdef".toCharArray();
            char[] out = new char[32];
            for (int i = 0; i < 16; i++) {
                int v = b[i] & 255;
                out[i * 2] = hex[v >>> 4];
                out[i * 2 + 1] = hex[v & 15];
            }
            return new String(out);
        } catch (Exception ignored) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Builds the manager reflectively on first use, then re-reads credentials through
     * IptvRequest354.snapshot on every call, using elements 0 to 2 as server, user and password.
     * An empty identity or any changed field installs a new Session, and any failure, including a
     * missing manager class, returns null.
     */
    private static Session session(Context context) {
        // Keyed by the application context so every activity shares one Session.
        Context app = context.getApplicationContext();
        Session current = SESSIONS.get(app);
        try {
            if (current == null) {
                Object manager = Class.forName("com.dorvera.tv.utils.SessionManager")
                        .getConstructor(Context.class).newInstance(app);
                current = new Session(manager);
                SESSIONS.put(app, current);
            }
            String[] data = IptvRequest354.snapshot(current.manager);
            if (current.identity.isEmpty() || !current.server.equals(data[0])
                    || !current.user.equals(data[1]) || !current.password.equals(data[2])) {
                Session replacement = new Session(current.manager);
                replacement.server = data[0];
                replacement.user = data[1];
                replacement.password = data[2];
                replacement.identity = digest(replacement.server + '|' + replacement.user + '|' + replacement.password);
                current = replacement;
                SESSIONS.put(app, current);
            }
            return current;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Empty when no session could be built.
     */
    public static String accountKey(Context context) {
        Session data = session(context);
        return data == null ? "" : data.identity;
    }

    public static String cleanUrl(String source) {
        if (source == null) return null;
        String url = source.trim();
        if (url.isEmpty() || url.equalsIgnoreCase("null") || url.equalsIgnoreCase("n/a")) return null;
        if (url.startsWith("//")) url = "https:" + url;
        if (url.contains("image.tmdb.org/t/p/")) {
            url = url.replace("http://image.tmdb.org/", "https://image.tmdb.org/")
                    .replace("/t/p/original/", "/t/p/w500/");
        }
        return url.replace(" ", "%20");
    }

    /**
     * For TMDB URLs, replaces the first w or h size segment with w342; cleanUrl has already turned
     * original into w500, so original paths also end up at w342.
     */
    public static String posterUrl(String source) {
        String url = cleanUrl(source);
        if (url == null || !url.contains("image.tmdb.org/t/p/")) return url;
        return url.replaceFirst("/t/p/(?:w[0-9]+|h[0-9]+)/", "/t/p/w342/");
    }

    /**
     * Same rewrite as posterUrl, but to w1280 on tv and w780 otherwise.
     */
    public static String heroUrl(String source, boolean tv) {
        String url = cleanUrl(source);
        if (url == null || !url.contains("image.tmdb.org/t/p/")) return url;
        return url.replaceFirst("/t/p/(?:w[0-9]+|h[0-9]+)/", "/t/p/" + (tv ? "w1280" : "w780") + "/");
    }

    /**
     * Removes the size segment so two sizes of the same TMDB image compare equal; hero uses this
     * to drop a backdrop that is just the logo at another size.
     */
    private static String artIdentity(String url) {
        return url == null ? "" : url.replaceFirst("/t/p/(?:original|w[0-9]+|h[0-9]+)/", "/t/p/");
    }

    /**
     * Only http and https URLs are loaded or looked up.
     */
    private static boolean valid(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /**
     * Heroes get a fixed width by tv and the low-memory flag. Posters use the measured width, then
     * the layout width, then a default of 300 on tv or 240 otherwise, clamped to 120..max.
     * Example: an unmeasured MATCH_PARENT view on tv gives 300, and a measured 600 px view on a
     * low-memory device gives 240.
     */
    private static int width(ImageView view, boolean hero, boolean tv) {
        boolean low = Memory356.low(view.getContext());
        if (hero) return low ? (tv ? 960 : 640) : (tv ? 1280 : 780);
        int w = view.getWidth();
        if (w < 24) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            w = lp == null ? 0 : lp.width;
        }
        int max = low ? 240 : 480;
        if (w <= 24) w = tv ? 300 : 240;
        return Math.max(120, Math.min(max, w));
    }

    /**
     * Reflective Glide.with(view).load(url), returning the request builder.
     */
    private static Object request(ImageView view, String url) throws Exception {
        Object glide = call(Class.forName("com.bumptech.glide.Glide"), "with", view);
        return call(glide, "load", url);
    }

    /**
     * Warms Glide's caches without a view, using the hero sizes that show uses and fixed poster
     * sizes; a poster on a device that is not low on memory preloads at 240x360. The tv flag comes
     * from the device_mode_prefs preference.
     */
    public static void prefetch(Context context, String source, boolean hero) {
        String url = hero ? heroUrl(source, context.getSharedPreferences("device_mode_prefs", Context.MODE_PRIVATE)
                .getBoolean("tv_mode_detected", false)) : posterUrl(source);
        if (!valid(url)) return;
        boolean tv = context.getSharedPreferences("device_mode_prefs", Context.MODE_PRIVATE)
                .getBoolean("tv_mode_detected", false);
        boolean low = Memory356.low(context);
        int w = hero ? (low ? (tv ? 960 : 640) : (tv ? 1280 : 780)) : (low ? 160 : 240);
        int h = hero ? (low ? (tv ? 540 : 360) : (tv ? 720 : 440)) : (low ? 240 : 360);
        // Example: a URL preloaded 30 seconds ago returns here; after 60 seconds it is preloaded
        // again and its timestamp is refreshed.
        synchronized (PREFETCHED) {
            Long seen = PREFETCHED.get(url);
            if (seen != null && SystemClock.elapsedRealtime() - seen < 60_000L) return;
            PREFETCHED.put(url, SystemClock.elapsedRealtime());
        }
        // Only the throttle runs on the calling thread; the Glide calls are posted to the main
        // looper and bound to the application context.
        MAIN.post(() -> {
            try {
                Object glide = call(Class.forName("com.bumptech.glide.Glide"), "with", context.getApplicationContext());
                Object request = call(glide, "load", url);
                call(request, "override", w, h);
                call(request, "centerCrop");
                call(request, "dontAnimate");
                call(request, "diskCacheStrategy",
                        Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy").getField("ALL").get(null));
                Object priority = Class.forName("com.bumptech.glide.Priority")
                        .getField(hero ? "HIGH" : "LOW").get(null);
                call(request, "priority", priority);
                call(request, "preload", w, h);
            } catch (Exception ignored) {}
        });
    }

    private static void show(ImageView view, String raw, boolean hero, boolean tv) {
        // Every view and Glide call below must run on the main thread, so calls from other threads
        // re-post themselves through the view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post(() -> show(view, raw, hero, tv));
            return;
        }
        String url = hero ? heroUrl(raw, tv) : posterUrl(raw);
        if (url == null) {
            // Clearing the token means a later call with a real URL is never skipped.
            view.setTag(TAG_MODEL, null);
            try { call(call(Class.forName("com.bumptech.glide.Glide"), "with", view), "clear", view); } catch (Exception ignored) {}
            view.setImageDrawable(new Cover(hero));
            return;
        }
        // The token joins kind, mode and URL, so "ht" + url marks a tv hero; the same URL as a
        // poster gets a different token.
        String token = (hero ? "h" : "p") + (tv ? "t" : "m") + url;
        // Skips rebinding when the same token already has a running or finished request, which
        // avoids restarting loads on repeated binds.
        if (token.equals(view.getTag(TAG_MODEL)) && activeRequest(view)) return;
        view.setTag(TAG_MODEL, token);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(0xff101827);
        try {
            Object request = request(view, url);
            // Hero height is fixed to match its width; poster height is 1.5 times the poster
            // width, so a width of 240 gives 360.
            call(request, "override", width(view, hero, tv), hero
                    ? (Memory356.low(view.getContext()) ? (tv ? 540 : 360) : (tv ? 720 : 440))
                    : (int) (width(view, false, tv) * 1.5f));
            call(request, "centerCrop");
            if (hero) {
                Object priority = Class.forName("com.bumptech.glide.Priority").getField("HIGH").get(null);
                call(request, "priority", priority);
            }
            call(request, "into", view);
        } catch (Exception ignored) {
            view.setTag(TAG_MODEL, null);
            view.setImageDrawable(new Cover(hero));
        }
    }

    private static boolean activeRequest(ImageView view) {
        try {
            // Reads the id of the tag where Glide keeps its view target, then treats a running or
            // complete request as active.
            int id = Class.forName("com.bumptech.glide.R$id")
                    .getField("glide_custom_view_target_tag").getInt(null);
            Object target = view.getTag(id);
            return target != null && ((boolean) call(target, "isRunning") || (boolean) call(target, "isComplete"));
        } catch (Exception ignored) {
            // When that lookup fails, a bitmap already on screen counts as active.
            return view.getDrawable() instanceof BitmapDrawable;
        }
    }

    public static void poster(ImageView view, String raw, boolean tv) {
        if (view == null) return;
        // Clearing TAG_HERO stops a hero lookup that finishes later from drawing over a view that
        // was reused for a poster.
        view.setTag(TAG_HERO, null);
        show(view, raw, false, tv);
    }

    /**
     * Adjusts a request built elsewhere before it starts: it reads the private model field, leaves
     * non-String models untouched and records the URL under TAG_BIND. Hero mode comes from a
     * Ticket under TAG_HERO or a view id name containing hero or detailbackdrop, and tv from the
     * context class package.
     */
    public static void prepare(Object request, ImageView view) {
        if (view == null || request == null) return;
        try {
            Field field = Class.forName("com.bumptech.glide.RequestBuilder").getDeclaredField("model");
            field.setAccessible(true);
            Object model = field.get(request);
            if (model != null && !(model instanceof String)) return;
            String url = model == null ? "" : (String) model;
            view.setTag(TAG_BIND, url);
            boolean hero = view.getTag(TAG_HERO) instanceof Ticket;
            String name = "";
            try { name = view.getResources().getResourceEntryName(view.getId()).toLowerCase(Locale.ROOT); } catch (Exception ignored) {}
            if (!hero && (name.contains("hero") || name.contains("detailbackdrop"))) hero = true;
            boolean tv = view.getContext().getClass().getName().contains(".ui.tv.");
            // Sizes only requests without their own override. Height falls back from the measured
            // value to the layout value to a ratio, then is clamped to 80..720. Example: an
            // unmeasured wrap_content view named with poster, not on tv, gets width 240 and height
            // 360.
            if (!(boolean) call(request, "isValidOverride")) {
                int w = width(view, hero, tv);
                int h = hero
                        ? (Memory356.low(view.getContext()) ? (tv ? 540 : 360) : (tv ? 720 : 440))
                        : view.getHeight();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (h < 24 && lp != null) h = lp.height;
                if (h < 24) h = name.contains("poster") || name.contains("cover") ? (int) (w * 1.5f) : w;
                h = Math.max(80, Math.min(720, h));
                call(request, "override", w, h);
            }
            call(request, "dontAnimate");
            call(request, "timeout", 10_000);
            call(request, "skipMemoryCache", false);
            Object strategy = Class.forName("com.bumptech.glide.load.engine.DiskCacheStrategy")
                    .getField("ALL").get(null);
            call(request, "diskCacheStrategy", strategy);
            // Both placeholder and error use a Cover, so empty and failed loads still show drawn
            // art.
            call(request, "placeholder", new Cover(hero));
            call(request, "error", new Cover(hero));
            if (hero) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                call(request, "centerCrop");
            }
            // A blank or non-http model still gets the settings above but no retry listener.
            if (!valid(url)) return;
            WeakReference<ImageView> ref = new WeakReference<>(view);
            Class<?> listener = Class.forName("com.bumptech.glide.request.RequestListener");
            // Listener that retries a failed load once per minute while the view still shows the same URL
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                    (p, m, a) -> {
                        // Failures are retried at most once per URL per 60 seconds across all
                        // views. The retry runs two seconds later only if the view is alive,
                        // attached and still bound to this URL, and it is a plain load without
                        // prepare's settings. Returning false lets Glide still apply the error
                        // drawable.
                        if (m.getName().equals("onLoadFailed")) {
                            long now = System.currentTimeMillis();
                            synchronized (RETRIES) {
                                Long last = RETRIES.get(url);
                                if (last != null && now - last < 60_000L) return false;
                                RETRIES.put(url, now);
                            }
                            MAIN.postDelayed(() -> {
                                ImageView target = ref.get();
                                if (target != null && target.isAttachedToWindow()
                                        && url.equals(target.getTag(TAG_BIND))) {
                                    try { call(request(target, url), "into", target); }
                                    catch (Exception ignored) {}
                                }
                            }, 2_000L);
                            return false;
                        }
                        if (m.getName().equals("onResourceReady")) return false;
                        // Object methods are answered explicitly with identity semantics so the
                        // proxy can sit in Glide's listener collections; other methods return
                        // null.
                        if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                        if (m.getName().equals("equals")) return p == a[0];
                        if (m.getName().equals("toString")) return "Artwork352 listener";
                        return null;
                    });
            call(request, "addListener", proxy);
        } catch (Exception ignored) {}
    }

    public static void hero(ImageView view, Object media, boolean series, boolean tv) {
        if (view == null || media == null) return;
        Session data = session(view.getContext());
        String contentId = get(media, "getContentId");
        // Prefers getContentId, then the series or stream id; the logo and backdrop each fall back
        // to a second getter.
        String id = contentId.isEmpty() ? get(media, series ? "getSeriesId" : "getStreamId") : contentId;
        String direct = get(media, "getContentLogo");
        if (direct.isEmpty()) direct = get(media, series ? "getCover" : "getStreamIcon");
        String backdrop = get(media, "getContentBackdrop");
        if (backdrop.isEmpty()) backdrop = get(media, "getBackdropPath");
        String identity = data == null ? "" : data.identity;
        // Example: identity "ab12" and series id 42 give "ab12:s:42"; with no session the key
        // starts with ":".
        String key = identity + ':' + (series ? "s:" : "m:") + id;
        view.setTag(TAG_HERO, new Ticket(key, tv));
        // Drops a backdrop that is not http(s) or is only the logo image at another size.
        if (!valid(backdrop) || artIdentity(backdrop).equals(artIdentity(direct))) backdrop = "";
        Art cached;
        synchronized (CACHE) { cached = CACHE.get(key); }
        // A cached non-empty URL that has not expired takes priority over the backdrop from the
        // media.
        if (cached != null && cached.expires > System.currentTimeMillis() && !cached.url.isEmpty()) backdrop = cached.url;
        show(view, backdrop.isEmpty() ? direct : backdrop, true, tv);
        // Looks up in the background only when there is no backdrop, a session with a valid server
        // and a user, a numeric id, and no unexpired cache entry; an empty cached entry blocks
        // lookups until it expires.
        if (!backdrop.isEmpty() || data == null || !id.matches("[0-9]+") || !valid(data.server) || data.user.isEmpty()
                || (cached != null && cached.expires > System.currentTimeMillis())) return;

        String server = data.server, user = data.user, password = data.password;
        Context app = view.getContext().getApplicationContext();
        // Coalesces lookups: a view joins an existing waiting list once, and only the first caller
        // for a key starts a task.
        synchronized (PENDING) {
            List<WeakReference<ImageView>> waiting = PENDING.get(key);
            if (waiting != null) {
                for (WeakReference<ImageView> existing : waiting) if (existing.get() == view) return;
                waiting.add(new WeakReference<ImageView>(view));
                return;
            }
            List<WeakReference<ImageView>> waiting2 = new ArrayList<>();
            waiting2.add(new WeakReference<ImageView>(view));
            PENDING.put(key, waiting2);
        }
        try {
            IO.execute(() -> {
                String url = "";
                long stored = 0;
                // Hashing the key gives preference entries a fixed 32-character name.
                String storeKey = digest(key);
                try {
                    SharedPreferences prefs = app.getSharedPreferences("artwork352", Context.MODE_PRIVATE);
                    String encoded = prefs.getString(storeKey, "");
                    if (!encoded.isEmpty()) {
                        JSONObject old = new JSONObject(encoded);
                        if (old.optLong("expires") > System.currentTimeMillis()) {
                            url = old.optString("url");
                            stored = old.optLong("expires");
                        }
                    }
                    // stored stays 0 when there is no saved entry or it has expired, and only then
                    // is the network queried.
                    if (stored == 0) {
                        url = discover(server, user, password, series, id);
                        // Found URLs are kept for six hours and empty results for three minutes,
                        // so missing art is retried soon.
                        stored = System.currentTimeMillis() + (url.isEmpty() ? 3L * 60_000L : 6L * 60L * 60_000L);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Once the file holds more than 220 entries it is cleared before the
                        // write, which bounds its size.
                        if (prefs.getAll().size() > 220) editor.clear();
                        editor.putString(storeKey, new JSONObject().put("url", url).put("expires", stored).toString()).apply();
                    }
                } catch (Exception ignored) {
                    // Any failure in reading, fetching or saving caches the result for one minute
                    // only.
                    stored = System.currentTimeMillis() + 60_000L;
                }
                final String resolved = url;
                synchronized (CACHE) {
                    CACHE.put(key, new Art(resolved, stored));
                }
                final List<WeakReference<ImageView>> waiting;
                synchronized (PENDING) {
                    // The cache is written before the waiters are removed, so a hero call in
                    // between finds the new entry and returns early instead of joining a list that
                    // is being drained.
                    waiting = PENDING.remove(key);
                }
                if (!resolved.isEmpty() && waiting != null) {
                    MAIN.post(() -> {
                        Session current = session(app);
                        // Drops the result if the account changed while the lookup ran.
                        if (current == null || !identity.equals(current.identity)) return;
                        for (WeakReference<ImageView> reference : waiting) {
                            ImageView target = reference.get();
                            Object tagged = target == null ? null : target.getTag(TAG_HERO);
                            // Only views whose ticket still has this key are updated; others have
                            // been rebound since.
                            if (tagged instanceof Ticket && ((Ticket) tagged).key.equals(key))
                                show(target, resolved, true, ((Ticket) tagged).tv);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException busy) {
            // Without a task nothing would ever drain the list, so removing it lets the next hero
            // call for this key try again.
            synchronized (PENDING) {
                PENDING.remove(key);
            }
        }
    }

    /**
     * Queries the server's player_api endpoint with URL-encoded credentials for VOD or series
     * info, returning "" for a non-200 status or a missing info object. It checks four backdrop
     * keys in order, using a string or the first array element, and returns the first valid URL; a
     * bare path starting with one slash gets the TMDB w1280 prefix.
     */
    private static String discover(String server, String user, String password, boolean series, String id) throws Exception {
        String base = IptvRequest354.base(server);
        StringBuilder query = new StringBuilder()
                .append("/player_api.php?username=")
                .append(URLEncoder.encode(user, "UTF-8"))
                .append("&password=").append(URLEncoder.encode(password, "UTF-8"))
                .append("&action=").append(series ? "get_series_info&series_id=" : "get_vod_info&vod_id=")
                .append(id);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + query).openConnection();
        connection.setConnectTimeout(4_500);
        connection.setReadTimeout(6_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) return "";
            StringBuilder payload = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                char[] buffer = new char[4096];
                for (int read; (read = reader.read(buffer)) != -1; ) {
                    payload.append(buffer, 0, read);
                    // Stops reading once the payload passes 1,500,000 characters; hero's catch
                    // then caches the failure for one minute.
                    if (payload.length() > 1_500_000) throw new IOException("Metadata too large");
                }
            }
            JSONObject root = new JSONObject(payload.toString());
            JSONObject info = root.optJSONObject("info");
            if (info == null) return "";
            String[] keys = {"backdrop_path", "backdrop", "backdrop_url", "tmdb_backdrop"};
            for (String key : keys) {
                Object found = info.opt(key);
                String candidate = found instanceof JSONArray ? ((JSONArray) found).optString(0)
                        : found instanceof String ? (String) found : "";
                if (candidate.startsWith("/") && !candidate.startsWith("//"))
                    candidate = "https://image.tmdb.org/t/p/w1280" + candidate;
                candidate = cleanUrl(candidate);
                if (valid(candidate)) return candidate;
            }
            return "";
        } finally {
            // Runs on every path, including the early non-200 return and exceptions.
            connection.disconnect();
        }
    }
}
