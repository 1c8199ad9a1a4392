/*
 * Adds presentation behaviour to the app's screens by reading and writing their fields and calling
 * their methods through reflection. The features are a swipeable or arrow-driven hero banner with
 * page dots, a top-ten card style with large rank numerals, similar-title rows on detail screens,
 * and a score-based catalog sort. Lists passed to bindHome, bindTv or remember are kept in a
 * shared static map keyed by content identity. That map is wiped whenever the account scope
 * changes, and it is later used to pick hero artwork and to lift remembered items in rankCatalog.
 * Reflective lookups are cached per class and name, and failed lookups are also recorded so
 * repeated misses stay cheap. The bind and render entry points catch every exception, so a missing
 * field or method leaves the screen as it was.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capa de presentación de contenido: héroe rotativo con puntos y flechas,
 * fila top 10, similares en el detalle y ordenación del catálogo.
 * Accede por reflexión a las pantallas; si un campo o método falta,
 * deja la pantalla original intacta.
 */
public final class ContentUi351 {
    /**
     * View tag used to find the dot row inside a hero container, so a later bind updates that row
     * instead of adding a second one.
     */
    private static final String DOTS = "dorvera.hero351.dots";
    /**
     * View tag marking the TV arrow bar; if a view with this tag already exists, bindTv does not
     * add another bar.
     */
    private static final String ARROWS = "dorvera.hero351.arrows";
    /**
     * Maps an identity() key to the recommended item, in insertion order; it is written only
     * inside synchronized methods of this class.
     */
    private static final Map<String, Object> recommendations = new LinkedHashMap<>();
    /**
     * Position of each key in the list last passed to remember; a duplicate key later in that list
     * overwrites the earlier position.
     */
    private static final Map<String, Integer> recommendationRanks = new HashMap<>();
    /**
     * Last scope key returned by Content353.scopeKey; while it stays empty, the first successful
     * account() call that returns a different key clears the maps.
     */
    private static String accountScope = "";
    /**
     * Weak keys let adapters be collected once unused; the value is true only for an adapter whose
     * row category is the top-ten id.
     */
    private static final Map<Object, Boolean> rankedAdapters = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Caches hold entries keyed by runtime class name, '#', and member name, with method keys also
     * carrying one ':'-separated argument class name per argument.
     */
    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    /**
     * Keys whose lookup already failed, so field(), call() and text() can fail fast without
     * walking the class hierarchy again.
     */
    private static final Set<String> missing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Access-ordered LinkedHashMap that evicts its least recently used entry once it exceeds 1400
     * entries; the synchronized wrapper is needed because even get() reorders an access-ordered
     * map.
     */
    private static final Map<String, String> normalized = Collections.synchronizedMap(new LinkedHashMap<String, String>(512, .75F, true) { protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 1400; } });
    /**
     * MARKS removes combining accents left after NFD decomposition, QUALITY removes quality and
     * language tags only as whole words, and LETTERS removes everything except lowercase ASCII
     * letters and digits.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}"), QUALITY = Pattern.compile("\\b(4k|uhd|fhd|hd|sd|latino|castellano)\\b"), LETTERS = Pattern.compile("[^a-z0-9]");
    private ContentUi351() {}

    /**
     * Searches the runtime class and then each superclass for a declared field of any visibility.
     * The hit is cached under the runtime class name, so an inherited field gets one cache entry
     * per subclass. A total miss is remembered and then thrown as NoSuchFieldException.
     */
    private static Field field(Object owner, String name) throws Exception { String key = owner.getClass().getName() + '#' + name; Field found = fieldCache.get(key); if (found != null) return found; if (missing.contains(key)) throw new NoSuchFieldException(name); Class<?> type = owner.getClass(); while (type != null) { try { found = type.getDeclaredField(name); found.setAccessible(true); fieldCache.put(key, found); return found; } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); } } missing.add(key); throw new NoSuchFieldException(name); }
    /**
     * Returns null for a null owner, a missing field, or a failed read, so a caller cannot tell a
     * stored null from an absent field.
     */
    private static Object get(Object owner, String name) { try { return owner == null ? null : field(owner, name).get(owner); } catch (Exception ignored) { return null; } }
    /**
     * Unlike get, a failure here is thrown, letting the caller abandon the rest of its step.
     */
    private static void put(Object owner, String name, Object value) throws Exception { field(owner, name).set(owner, value); }
    /**
     * Maps int, boolean, float and long to their wrapper classes so isInstance can test boxed
     * arguments. Other types are returned unchanged, and Class.isInstance is always false for a
     * primitive class.
     */
    private static Class<?> boxed(Class<?> type) { return type == Integer.TYPE ? Integer.class : type == Boolean.TYPE ? Boolean.class : type == Float.TYPE ? Float.class : type == Long.TYPE ? Long.class : type; }
    /**
     * A Class owner means a static call, so the method is invoked with a null receiver. The first
     * declared method with the right name and argument count whose parameters accept every
     * non-null argument wins, and a null argument matches any parameter. Subclasses are searched
     * before superclasses. For example, notifyItemChanged with an int caches the key
     * "…#notifyItemChanged:java.lang.Integer". Exceptions thrown by the target arrive wrapped in
     * InvocationTargetException.
     */
    private static Object call(Object owner, String name, Object... args) throws Exception { Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); String key = type.getName() + '#' + name; for (Object arg : args) key += ':' + (arg == null ? "null" : arg.getClass().getName()); Method method = methodCache.get(key); if (method != null) return method.invoke(owner instanceof Class ? null : owner, args); if (missing.contains(key)) throw new NoSuchMethodException(name); while (type != null) { outer: for (Method candidate : type.getDeclaredMethods()) { if (!candidate.getName().equals(name) || candidate.getParameterTypes().length != args.length) continue; Class<?>[] types = candidate.getParameterTypes(); for (int i = 0; i < args.length; i++) if (args[i] != null && !boxed(types[i]).isInstance(args[i])) continue outer; candidate.setAccessible(true); methodCache.put(key, candidate); return candidate.invoke(owner instanceof Class ? null : owner, args); } type = type.getSuperclass(); } missing.add(key); throw new NoSuchMethodException(name); }
    /**
     * For a zero-argument getter this key equals the one call() records, so a getter already known
     * to be absent returns "" immediately. A null owner, null result or any exception also yields
     * "".
     */
    private static String text(Object owner, String getter) { if (owner == null) return ""; String key = owner.getClass().getName() + '#' + getter; if (missing.contains(key)) return ""; try { Object result = call(owner, getter); return result == null ? "" : String.valueOf(result); } catch (Exception ignored) { return ""; } }
    /**
     * Worked example: "Película HD (2020)" loses its accent to become "Pelicula HD (2020)", is
     * lowercased, loses the whole word "hd", and is stripped of spaces and brackets, giving
     * "pelicula2020". Results are cached by the raw input.
     */
    private static String norm(String value) { if (value == null || value.isEmpty()) return ""; String hit = normalized.get(value); if (hit != null) return hit; hit = MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll(""); hit = LETTERS.matcher(QUALITY.matcher(hit.toLowerCase(Locale.ROOT)).replaceAll("")).replaceAll(""); normalized.put(value, hit); return hit; }

    /**
     * Builds a key from the content type plus an id, falling back to a normalized name. The type
     * is getContentType, or "series" when the class name contains "Series", otherwise "movie".
     * Only the exact value "series" selects getSeriesId over getStreamId. Examples: a movie with
     * stream id 42 gives "movie:42", and an id-less "El Señor" gives "movie:name:elsenor".
     */
    private static String identity(Object item) { String type = text(item, "getContentType"); if (type.isEmpty()) type = item != null && item.getClass().getName().contains("Series") ? "series" : "movie"; String id = text(item, "getContentId"); if (id.isEmpty()) id = text(item, type.equals("series") ? "getSeriesId" : "getStreamId"); if (!id.isEmpty()) return type + ':' + id; String name = text(item, "getName"); return type + ":name:" + norm(name.isEmpty() ? text(item, "getContentName") : name); }
    /**
     * Only the first 100 items are stored. If the map already holds more than 500 keys, both maps
     * are cleared before adding, which keeps growth bounded. A null list is ignored, and a null
     * item is stored under "movie:name:".
     */
    public static synchronized void remember(List<?> items) { if (items == null) return; if (recommendations.size() > 500) { recommendations.clear(); recommendationRanks.clear(); } for (int i = 0; i < Math.min(items.size(), 100); i++) { Object item = items.get(i); String key = identity(item); recommendations.put(key, item); recommendationRanks.put(key, i); } }
    public static synchronized void clearRecommendations() { recommendations.clear(); recommendationRanks.clear(); }

    /** Ámbito que evita mezclar recomendaciones entre cuentas distintas. */
    public static void setRecommendationScope(Context context) { account(context); }

    /**
     * Items from different lists match here whenever they share a type and id, or a type and
     * normalized name.
     */
    private static synchronized Object recFor(Object item) { return recommendations.get(identity(item)); }
    /**
     * A changed scope key wipes both maps, so one account's recommendations are never matched for
     * another. Any exception leaves the scope and maps unchanged.
     */
    private static synchronized void account(Context context) { try { String next = Content353.scopeKey(context); if (!next.equals(accountScope)) { recommendations.clear(); recommendationRanks.clear(); accountScope = next; } } catch (Exception ignored) {} }
    /**
     * Converts dp to pixels and rounds, for example 22 dp at density 2.0 gives 44 px.
     */
    private static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * A stroke colour of 0 means no border; otherwise a 2 dp border is drawn around the 22 dp
     * rounded rectangle.
     */
    private static GradientDrawable shape(Context context, int fill, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(context, 22)); if (stroke != 0) drawable.setStroke(dp(context, 2), stroke); return drawable; }
    /**
     * Wraps negative indices as well, for example modulo(-1, 5) = ((-1 % 5) + 5) % 5 = 4. An empty
     * size returns 0 instead of dividing by zero.
     */
    private static int modulo(int index, int size) { return size == 0 ? 0 : ((index % size) + size) % size; }
    /**
     * Yields 0 when the field is absent, null or not a Number.
     */
    private static int number(Object owner, String name) { Object value = get(owner, name); return value instanceof Number ? ((Number) value).intValue() : 0; }

    public static String heroUrl(String url, boolean tv) { return ImagePipeline352.heroUrl(url, tv); }
    public static String posterUrl(String url) { return ImagePipeline352.posterUrl(url); }
    /**
     * Builds the Glide chain through reflection: with(context), load(hero URL), override, then
     * into the target. The override is 1280x720 in TV mode and 780x440 otherwise. Empty or null
     * URLs are ignored, and a reflection failure leaves the view with only its dark background.
     */
    private static void load(ImageView target, String url, boolean movie, boolean tv) { if (target == null || url == null || url.isEmpty()) return; try { target.setScaleType(ImageView.ScaleType.CENTER_CROP); target.setBackgroundColor(Color.rgb(12, 15, 23)); Object builder = Class.forName("com.bumptech.glide.Glide"); builder = call(builder, "with", target.getContext()); builder = call(builder, "load", heroUrl(url, tv)); builder = call(builder, "override", tv ? 1280 : 780, tv ? 720 : 440); call(builder, "into", target); } catch (Exception ignored) {} }

    /**
     * Reuses the tagged row if present; the layout params are applied only when the row is first
     * added. With fewer than two items the row is hidden but still kept. When the dot count
     * changes the dots are rebuilt; otherwise they are resized in place. The active dot is 20 dp
     * wide and the others are 6 dp.
     */
    private static LinearLayout dots(FrameLayout parent, int count, int active, boolean tv) { View found = parent.findViewWithTag(DOTS); LinearLayout row = found instanceof LinearLayout ? (LinearLayout) found : new LinearLayout(parent.getContext()); row.setTag(DOTS); row.setGravity(Gravity.CENTER); row.setOrientation(LinearLayout.HORIZONTAL); row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, dp(parent.getContext(), 18), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); p.bottomMargin = dp(parent.getContext(), tv ? 20 : 7); if (found == null) parent.addView(row, p); if (count < 2) { row.setVisibility(View.GONE); return row; } row.setVisibility(View.VISIBLE); if (row.getChildCount() != count) { row.removeAllViews(); for (int i = 0; i < count; i++) { View dot = new View(parent.getContext()); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(parent.getContext(), i == active ? 20 : 6), dp(parent.getContext(), 6)); lp.setMargins(dp(parent.getContext(), 3), 0, dp(parent.getContext(), 3), 0); dot.setBackground(shape(parent.getContext(), i == active ? -1511945 : 1719634333, 0)); row.addView(dot, lp); } } else for (int i = 0; i < count; i++) { View dot = row.getChildAt(i); LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams(); lp.width = dp(parent.getContext(), i == active ? 20 : 6); dot.setLayoutParams(lp); dot.setBackground(shape(parent.getContext(), i == active ? -1511945 : 1719634333, 0)); } return row; }
    /**
     * Records the account scope and remembers the list before anything else. A null list throws at
     * size() and is swallowed. The active slide is heroIndex wrapped to the list size. The touch
     * handler consumes DOWN so it receives the rest of the gesture. On a mostly horizontal MOVE it
     * stops the parent from intercepting. On UP, a travel under 35 dp counts as a click, a left
     * swipe adds 1 and a right swipe subtracts 1. For example, with five items, index 4 plus a
     * left swipe becomes 0, and notifyItemChanged then rebinds the row. The list size and adapter
     * position are captured at bind time.
     */
    public static void bindHome(Object rail, Object holder, List<?> items, int adapterPosition) { try { View view = (View) get(holder, "itemView"); if (view == null) return; account(view.getContext()); remember(items); int count = items.size(); if (count == 0) return; if (!(view instanceof FrameLayout)) return; FrameLayout frame = (FrameLayout) view; Layout355.prepareHero(frame, (ImageView) get(holder, "ivHero"), false); int active = modulo(number(rail, "heroIndex"), count); dots(frame, count, active, false); ImageView hero = (ImageView) get(holder, "ivHero"); Object item = items.get(active); text(item, "getContentBackdrop"); ImagePipeline352.hero(hero, item, "series".equals(text(item, "getContentType")), false); view.setContentDescription(text(item, "getContentName") + ". " + (active + 1) + " de " + count + ". Desliza para ver más."); view.setOnTouchListener(new View.OnTouchListener() { float startX, startY; public boolean onTouch(View v, MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { startX = event.getX(); startY = event.getY(); return true; } if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) v.getParent().requestDisallowInterceptTouchEvent(true); if (event.getActionMasked() != MotionEvent.ACTION_UP) return event.getActionMasked() != MotionEvent.ACTION_CANCEL; float delta = event.getX() - startX; if (Math.abs(delta) < dp(v.getContext(), 35)) { v.performClick(); return true; } try { put(rail, "heroIndex", modulo(number(rail, "heroIndex") + (delta < 0 ? 1 : -1), count)); call(rail, "notifyItemChanged", adapterPosition); } catch (Exception ignored) {} return true; } }); } catch (Exception ignored) {} }

    /**
     * Serves a movie or series hero section on an activity, using the field pair chosen by the
     * series flag. During a swipe the stored index is treated as one past the shown item: with
     * four items and a stored 2, a left swipe picks modulo(2-1+1, 4) = 2 and stores 3. The title,
     * genre and rating views are found by resource name, and a rating of 8.0 shows as "★ 8.0"
     * while 0 shows empty text. A remembered recommendation supplies the artwork when one matches.
     * The click listener is replaced so a tap opens the newly selected item.
     */
    public static void bindSection(Object activity, final ImageView view, final Object item, final boolean series) { if (view == null) return; try { account(view.getContext()); if (view.getParent() instanceof ViewGroup) Layout355.prepareHero((ViewGroup) view.getParent(), view, false); String key = series ? "heroSeriesIndex" : "heroMoviesIndex"; final List<Object> list = (List<Object>) get(activity, series ? "heroSeriesList" : "heroMovies"); if (list == null || list.isEmpty()) return; int active = modulo(number(activity, key), list.size()); TextView name = ((View) view.getParent()).findViewById(view.getResources().getIdentifier(series ? "tvSeriesHeroTitle" : "tvHeroTitle", "id", view.getContext().getPackageName())); Object display = recFor(item); text(display, "getContentBackdrop"); ImagePipeline352.hero(view, display == null ? item : display, series, false); if (view.getParent() instanceof FrameLayout) dots((FrameLayout) view.getParent(), list.size(), active, false); view.setContentDescription(text(item, "getName") + ". " + (active + 1) + " de " + list.size() + ". Desliza para ver más."); view.setOnTouchListener(new View.OnTouchListener() { float startX, startY; public boolean onTouch(View v, MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { startX = event.getX(); startY = event.getY(); return true; } if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) v.getParent().requestDisallowInterceptTouchEvent(true); if (event.getActionMasked() != MotionEvent.ACTION_UP) return event.getActionMasked() != MotionEvent.ACTION_CANCEL; float delta = event.getX() - startX; if (Math.abs(delta) < dp(v.getContext(), 35)) { v.performClick(); return true; } try { int next = modulo(number(activity, key) - 1 + (delta < 0 ? 1 : -1), list.size()); Object selected = list.get(next); put(activity, key, next + 1); if (name != null) name.setText(text(selected, "getName")); View root = (View) view.getParent(); TextView meta = root.findViewById(view.getResources().getIdentifier(series ? "tvSeriesHeroGenre" : "tvHeroGenre", "id", view.getContext().getPackageName())); TextView rating = root.findViewById(view.getResources().getIdentifier(series ? "tvSeriesHeroRating" : "tvHeroRating", "id", view.getContext().getPackageName())); if (meta != null) meta.setText(text(selected, "getGenre")); if (rating != null) rating.setText(rating(selected) > 0 ? String.format(Locale.ROOT, "★ %.1f", rating(selected)) : ""); Object recommendation = recFor(selected); ImagePipeline352.hero(view, recommendation == null ? selected : recommendation, series, false); dots((FrameLayout) view.getParent(), list.size(), next, false); view.setOnClickListener(ignored -> { try { call(activity, series ? "openSeriesDetail" : "openMovieDetail", selected); } catch (Exception ignoredToo) {} }); } catch (Exception ignored) {} return true; } }); } catch (Exception ignored) {} }

    /**
     * Sets up the TV hero. The screen's own dot view is hidden in favour of the shared dot row.
     * The arrow bar is added once, and only when there are at least two items. Each arrow re-reads
     * heroRecs when clicked, so a replaced list is honoured, and steps heroIndex with wraparound:
     * with three items, the left arrow at index 0 goes to 2. It then stores currentHeroRec and
     * calls updateHeroViews(false), retrying with no argument if that fails. Focused arrows get a
     * white border.
     */
    public static void bindTv(Object activity) { try { FrameLayout container = (FrameLayout) get(activity, "heroContainer"); List<Object> items = (List<Object>) get(activity, "heroRecs"); if (container == null || items == null || items.isEmpty()) return; Layout355.prepareHero(container, (ImageView) get(activity, "ivHero"), true); container.setTag(2117419009, activity); account(container.getContext()); remember(items); int active = modulo(number(activity, "heroIndex"), items.size()); dots(container, items.size(), active, true); Object oldDots = get(activity, "heroDots"); if (oldDots instanceof View) ((View) oldDots).setVisibility(View.GONE); if (container.findViewWithTag(ARROWS) == null && items.size() > 1) { LinearLayout bar = new LinearLayout(container.getContext()); bar.setTag(ARROWS); bar.setOrientation(LinearLayout.HORIZONTAL); int[] directions = new int[]{-1, 1}; for (int variant = 0; variant < 2; variant++) { final int direction = directions[variant]; TextView arrow = new TextView(container.getContext()); arrow.setText(direction < 0 ? "‹" : "›"); arrow.setTextSize(32); arrow.setTextColor(Color.WHITE); arrow.setGravity(Gravity.CENTER); arrow.setContentDescription(direction < 0 ? "Banner anterior" : "Banner siguiente"); arrow.setFocusable(true); arrow.setFocusableInTouchMode(true); StateListDrawable drawable = new StateListDrawable(); drawable.addState(new int[]{android.R.attr.state_focused}, shape(container.getContext(), -1767118, Color.WHITE)); drawable.addState(new int[0], shape(container.getContext(), -870966231, 1719568797)); arrow.setBackground(drawable); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(container.getContext(), 46), dp(container.getContext(), 46)); lp.setMargins(dp(container.getContext(), 5), 0, dp(container.getContext(), 5), 0); bar.addView(arrow, lp); arrow.setOnClickListener(ignored -> { try { List<Object> list = (List<Object>) get(activity, "heroRecs"); if (list == null || list.isEmpty()) return; int next = modulo(number(activity, "heroIndex") + direction, list.size()); put(activity, "heroIndex", next); put(activity, "currentHeroRec", list.get(next)); try { call(activity, "updateHeroViews", false); } catch (Exception ignoredToo) { call(activity, "updateHeroViews"); } } catch (Exception ignoredFirst) {} }); } FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT); lp.rightMargin = dp(container.getContext(), 38); lp.bottomMargin = dp(container.getContext(), 35); container.addView(bar, lp); } Object current = get(activity, "currentHeroRec"); text(current, "getContentBackdrop"); ImagePipeline352.hero((ImageView) get(activity, "ivHero"), current, "series".equals(text(current, "getContentType")), true); } catch (Exception ignored) {} }
    /**
     * Flags the row's adapter as ranked only when its category id is exactly "__top10__". It looks
     * at rvMovies, then rvSeries. If neither exists, the reflective call fails and the exception
     * is swallowed.
     */
    public static void bindRankRow(Object tvHolder, Object row) { try { String id = text(call(row, "getCategory"), "getCategoryId"); Object view = get(tvHolder, "rvMovies"); if (view == null) view = get(tvHolder, "rvSeries"); Object adapter = call(view, "getAdapter"); if (adapter != null) rankedAdapters.put(adapter, "__top10__".equals(id)); } catch (Exception ignored) {} }

    /**
     * Restyles a card the first time a ranked adapter binds it: the poster (first child) is moved
     * into a tagged FrameLayout behind which a large rank numeral sits. The wrapper stays when the
     * view is recycled into another adapter, and the code below then hides the numeral and resets
     * widths and margins.
     */
    public static void rankCard(Object adapter, Object holder, int index) {try{
        View base=(View)get(holder,"itemView");
        if(!(base instanceof LinearLayout))return;
        LinearLayout card=(LinearLayout)base;
        // Adapters never seen by bindRankRow map to null and count as not ranked.
        boolean top=Boolean.TRUE.equals(rankedAdapters.get(adapter));
        View old=card.findViewWithTag("dorvera.rank351");
        // A plain card in a plain adapter has nothing to undo, so it is left as is.
        if(!top&&old==null)return;
        Context c=base.getContext();
        FrameLayout wrap;
        TextView number;
        if(old==null){
            // Expects the poster as a FrameLayout at index 0; any other layout leaves the card
            // untouched.
            if(!(card.getChildAt(0) instanceof FrameLayout))return;
            FrameLayout poster=(FrameLayout)card.getChildAt(0);
            // The poster must leave the card before it can join the wrapper, because Android
            // forbids adding a view that still has a parent.
            card.removeViewAt(0);
            wrap=new FrameLayout(c);
            wrap.setTag("dorvera.rank351");
            // Stops the wrapper from clipping its children's drawing to its own bounds.
            wrap.setClipChildren(false);
            number=new TextView(c);
            number.setTag("dorvera.rank351.number");
            number.setTextColor(-1577481);
            number.setTextSize(86);
            number.setTypeface(Typeface.create("sans-serif-black",Typeface.BOLD));
            number.setIncludeFontPadding(false);
            number.setGravity(Gravity.BOTTOM|Gravity.LEFT);
            number.setLetterSpacing(-.09F);
            // The numeral goes in first so it is child 0 and is drawn beneath the poster; the
            // recycled branch and the poster lookup below depend on this child order.
            wrap.addView(number,new FrameLayout.LayoutParams(dp(c,76),dp(c,175),Gravity.BOTTOM|Gravity.LEFT));
            wrap.addView(poster,new FrameLayout.LayoutParams(dp(c,120),dp(c,175)));
            card.addView(wrap,0,new LinearLayout.LayoutParams(-1,dp(c,175)));
        }else{wrap=(FrameLayout)old;number=(TextView)wrap.getChildAt(0);}
        // Positions are zero-based, so index 0 displays rank "1".
        number.setText(String.valueOf(index+1));
        number.setVisibility(top?View.VISIBLE:View.GONE);
        FrameLayout poster=(FrameLayout)wrap.getChildAt(1);
        FrameLayout.LayoutParams posterLp=(FrameLayout.LayoutParams)poster.getLayoutParams();
        // Shifting the poster 36 dp exposes the numeral on its left, and the card widens from 120
        // to 156 dp (120 + 36) to fit it; both revert to 0 and 120 when not ranked.
        posterLp.leftMargin=dp(c,top?36:0);
        poster.setLayoutParams(posterLp);
        ViewGroup.LayoutParams cardLp=card.getLayoutParams();
        cardLp.width=dp(c,top?156:120);
        card.setLayoutParams(cardLp);
        // The card's next child gets the same margin so it stays aligned with the shifted poster.
        if(card.getChildCount()>1){
            View second=card.getChildAt(1);
            LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)second.getLayoutParams();
            lp.leftMargin=dp(c,top?36:0);
            second.setLayoutParams(lp);
        }
    }catch(Exception ignored){}}

    /** Rellena la fila de películas similares del detalle con recomendaciones. */
    public static void bindDetailSimilar(Object screen){if(screen==null)return;if(screen.getClass().getName().contains("Series")){bindSeriesSimilar(screen);return;}
        // The screen may itself be an Activity, or an object exposing "activity" and "view"
        // fields.
        try{Activity activity=screen instanceof Activity?(Activity)screen:(Activity)get(screen,"activity");
            View root=screen instanceof Activity?activity.findViewById(android.R.id.content):(View)get(screen,"view");
            // The root tag marks this root as handled before the asynchronous lookup starts, so
            // repeated calls for the same root return early.
            if(root==null||activity.isFinishing()||Boolean.TRUE.equals(root.getTag(2117423121)))return;root.setTag(2117423121,Boolean.TRUE);Layout355.prepareDetail(root);View rv=find(root,"tvMovieDetailSimilarRv");if(rv==null)return;
        // The seed is the screen's movie field or, when that is absent, an IntentSeed that answers
        // text() getters from the launching intent's extras. It is wrapped in a SimilarSeed whose
        // $movie and this$0 fields seed() can read. Only a non-empty result is rendered.
        Object base=get(screen,"movie");Object seedOwner=base==null?new IntentSeed(activity.getIntent()):base;Object seed=new SimilarSeed(seedOwner,screen,false);List<Object>currentSimilar=Collections.emptyList();final Activity finalActivity=activity;final View finalRoot=root;final View finalRv=rv;Perf352.similarForView(currentSimilar,seed,root,found->{if(!found.isEmpty())renderMovieSimilar(finalActivity,screen,finalRoot,finalRv,found);});}catch(Exception ignored){}}

    /**
     * With no adapter yet, this builds one reflectively using two Kotlin Function1 proxies. The
     * item proxy does nothing and returns Unit. The similar proxy calls the screen's
     * onSimilarClick when present, or else opens the TV movie detail. Both proxies answer hashCode
     * by identity, equals by reference, and any other method with a fixed label. The first public
     * 10-parameter constructor is used, with a horizontal LinearLayoutManager (orientation 0). An
     * existing adapter is refreshed only while the list lacks focus, so a focused card is not
     * disturbed.
     */
    private static void renderMovieSimilar(Activity activity,Object screen,View root,View rv,List<Object>found){try{Object adapter=call(rv,"getAdapter");if(adapter==null){Class<?> itemType=Class.forName("kotlin.jvm.functions.Function1");Object itemClick=java.lang.reflect.Proxy.newProxyInstance(itemType.getClassLoader(),new Class<?>[]{itemType},(p,m,a)->{if(m.getName().equals("invoke"))return Class.forName("kotlin.Unit").getField("INSTANCE").get(null);if(m.getName().equals("hashCode"))return System.identityHashCode(p);if(m.getName().equals("equals"))return p==a[0];return "Dorvera recommendation";});Object similarClick=java.lang.reflect.Proxy.newProxyInstance(itemType.getClassLoader(),new Class<?>[]{itemType},(p,m,a)->{if(m.getName().equals("invoke")){Object callback=get(screen,"onSimilarClick");if(callback!=null)call(callback,"invoke",a[0]);else openTvDetail(activity,a[0],false);return Class.forName("kotlin.Unit").getField("INSTANCE").get(null);}if(m.getName().equals("hashCode"))return System.identityHashCode(p);if(m.getName().equals("equals"))return p==a[0];return "Dorvera recommendation";});Object movies=Class.forName("com.dorvera.tv.ui.tv.TvRowType").getField("MOVIES").get(null);for(java.lang.reflect.Constructor<?>ctor:Class.forName("com.dorvera.tv.ui.tv.TvCardAdapter").getConstructors())if(ctor.getParameterTypes().length==10){adapter=ctor.newInstance(found,movies,similarClick,itemClick,itemClick,null,null,-1767118,null,null);break;}call(rv,"setLayoutManager",Class.forName("androidx.recyclerview.widget.LinearLayoutManager").getConstructor(Context.class,int.class,boolean.class).newInstance(activity,0,false));call(rv,"setAdapter",adapter);}else if(!rv.hasFocus())call(adapter,"updateItems",found);rv.setVisibility(View.VISIBLE);View title=find(root,"tvMovieDetailSimilarTitle");if(title instanceof TextView){((TextView)title).setText("Películas similares · Recomendadas para ti");title.setVisibility(View.VISIBLE);}}catch(Exception ignored){}}
    /**
     * Integer.parseInt throws for an empty or non-numeric id, which aborts the launch; every
     * caller catches it. The container extension is sent under both extra names.
     */
    private static void openTvDetail(Activity activity,Object item,boolean series)throws Exception{Intent intent=new Intent(activity,Class.forName("com.dorvera.tv.ui.tv."+(series?"TvSeriesDetailActivity":"TvMovieDetailActivity")));intent.putExtra(series?"series_id":"stream_id",Integer.parseInt(text(item,series?"getSeriesId":"getStreamId")));intent.putExtra("name",text(item,"getName"));intent.putExtra(series?"cover":"stream_icon",text(item,series?"getCover":"getStreamIcon"));intent.putExtra("category_id",text(item,"getCategoryId"));intent.putExtra("genre",text(item,"getGenre"));intent.putExtra("plot",text(item,"getPlot"));intent.putExtra("rating",text(item,"getRating"));intent.putExtra("container",text(item,"getContainerExtension"));intent.putExtra("container_extension",text(item,"getContainerExtension"));activity.startActivity(intent);}

    /** Añade series similares debajo de los episodios. */
    public static void bindSeriesSimilar(Object screen){try{Activity activity=screen instanceof Activity?(Activity)screen:(Activity)get(screen,"activity");if(activity==null||activity.isFinishing())return;View root=screen instanceof Activity?activity.findViewById(android.R.id.content):(View)get(screen,"view");if(root==null||Boolean.TRUE.equals(root.getTag(2117423122)))return;root.setTag(2117423122,Boolean.TRUE);Layout355.prepareDetail(root);Object current=get(screen,"series");Object seedOwner=current==null?new IntentSeed(activity.getIntent()):current;Object seed=new SimilarSeed(seedOwner,screen,true);List<Object>currentSimilar=Collections.emptyList();final Activity finalActivity=activity;final View finalRoot=root;Perf352.similarForView(currentSimilar,seed,root,found->{if(!found.isEmpty())renderSeriesSimilar(finalActivity,finalRoot,found);});}catch(Exception ignored){}}
    /**
     * Resolves a view id from its resource name in the app package at run time.
     */
    private static View find(View root,String name){return root.findViewById(root.getResources().getIdentifier(name,"id",root.getContext().getPackageName()));}
    /**
     * Runs from an asynchronous callback, so it first checks that the activity is alive and the
     * root is still attached. It leaves an existing section alone while it holds focus. The
     * episodes view, found under either id name, must sit in a LinearLayout. A fresh section with
     * focusable poster cards is built, and the stale one is removed only after the build succeeds.
     * The new section is then appended at the end of that parent.
     */
    private static void renderSeriesSimilar(Activity activity,View root,List<Object>found){if(activity.isFinishing()||activity.isDestroyed()||!root.isAttachedToWindow())return;try{View staleView=root.findViewWithTag("dorvera.similar351");if(staleView!=null&&staleView.hasFocus())return;View episodes=find(root,"tvSeriesDetailEpisodes");if(episodes==null)episodes=find(root,"tvDetailEpisodes");if(episodes==null||!(episodes.getParent() instanceof LinearLayout))return;LinearLayout parent=(LinearLayout)episodes.getParent();LinearLayout section=new LinearLayout(activity);section.setTag("dorvera.similar351");section.setOrientation(LinearLayout.VERTICAL);section.setPadding(dp(activity,40),dp(activity,8),dp(activity,40),dp(activity,8));TextView title=new TextView(activity);title.setText("Series similares · Recomendadas para ti");title.setTextColor(-1577481);title.setTextSize(12);title.setTypeface(null,Typeface.BOLD);section.addView(title,new LinearLayout.LayoutParams(-1,-2));HorizontalScrollView scroll=new HorizontalScrollView(activity);scroll.setHorizontalScrollBarEnabled(false);scroll.setFillViewport(false);scroll.setClipToPadding(false);LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setPadding(0,dp(activity,6),0,0);scroll.addView(row,new ViewGroup.LayoutParams(-2,-1));section.addView(scroll,new LinearLayout.LayoutParams(-1,dp(activity,112)));for(Object item:found){LinearLayout card=new LinearLayout(activity);card.setOrientation(LinearLayout.VERTICAL);card.setFocusable(true);card.setFocusableInTouchMode(true);card.setPadding(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3));card.setContentDescription(text(item,"getName"));StateListDrawable selected=new StateListDrawable();selected.addState(new int[]{android.R.attr.state_focused},shape(activity,-14274231,-1577481));selected.addState(new int[0],shape(activity,-15723233,0));card.setBackground(selected);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(activity,76),-1);lp.rightMargin=dp(activity,9);row.addView(card,lp);ImageView poster=new ImageView(activity);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);card.addView(poster,new LinearLayout.LayoutParams(-1,dp(activity,82)));String cover=posterUrl(text(item,"getCover"));try{call(call(call(call(Class.forName("com.bumptech.glide.Glide"),"with",activity),"load",cover),"override",230,345),"into",poster);}catch(Exception ignored){}TextView label=new TextView(activity);label.setText(text(item,"getName"));label.setTextColor(-1577481);label.setTextSize(8);label.setMaxLines(1);label.setEllipsize(TextUtils.TruncateAt.END);card.addView(label,new LinearLayout.LayoutParams(-1,-2));card.setOnClickListener(v->{try{openTvDetail(activity,item,true);}catch(Exception ignored){}});}if(staleView!=null&&staleView.getParent() instanceof ViewGroup)((ViewGroup)staleView.getParent()).removeView(staleView);parent.addView(section,new LinearLayout.LayoutParams(-1,-2));Layout355.seriesSimilarAdded(root);}catch(Exception ignored){}}

    /**
     * Exposes the getter names that text() calls; getStringExtra gives null for a missing extra,
     * which text() turns into "".
     */
    private static final class IntentSeed{final Intent intent;IntentSeed(Intent intent){this.intent=intent;}public String getName(){return intent.getStringExtra("name");}public String getGenre(){return intent.getStringExtra("genre");}public String getCategoryId(){return intent.getStringExtra("category_id");}public String getReleaseDate(){return intent.getStringExtra("release_date");}public String getRating(){return intent.getStringExtra("rating");}}
    // Field names are read by name through reflection, like a lambda's captured fields.
    private static final class SimilarSeed{final Object $series;final Object $movie;final Object this$0;SimilarSeed(Object seed,Object owner,boolean series){this.$series=series?seed:null;this.$movie=series?null:seed;this.this$0=owner;}}
    /**
     * Uses getRating or, if empty, getTmdbRating, accepts a decimal comma, and clamps to 0–10:
     * "7,8" gives 7.8 and "12" gives 10. Unparsable text gives 0.
     */
    private static double rating(Object item){String value=text(item,"getRating");if(value.isEmpty())value=text(item,"getTmdbRating");try{return Math.max(0,Math.min(10,Double.parseDouble(value.replace(',','.'))));}catch(Exception ignored){return 0;}}
    /**
     * Splits on commas, slashes, bars and semicolons and normalizes each token, so "Acción /
     * Drama" becomes {"accion", "drama"}.
     */
    private static String genre(Object item){String value=text(item,"getGenre");return value.isEmpty()?text(item,"getTmdbGenres"):value;}private static Set<String>genres(Object item){Set<String>result=new HashSet<>();for(String token:genre(item).split("[,/|;]")){String value=norm(token);if(!value.isEmpty())result.add(value);}return result;}
    /**
     * year keeps the last 19xx or 20xx match, taken from the release date or, when that is empty,
     * from the name: "Film 1999 (2021)" gives 2021, and no match gives 0. adult checks the
     * normalized name and genre for keywords.
     */
    private static int year(Object item){String date=text(item,"getReleaseDate");if(date.isEmpty())date=text(item,"getName");Matcher m=Pattern.compile("(?:19|20)[0-9]{2}").matcher(date);int year=0;while(m.find())year=Integer.parseInt(m.group());return year;}private static boolean adult(Object item){String value=norm(text(item,"getName")+' '+genre(item));return value.contains("xxx")||value.contains("adultos")||value.contains("porn")||value.contains("erotico");}
    /**
     * Seed lookup order: $movie, $series, then movie and series on this$0, then the similar item
     * whose stream id equals $streamId. If all of those fail and this$0 is an Activity, its intent
     * is used; otherwise the result is null.
     */
    private static Object seed(Object screen,List<Object>similar){Object seed=get(screen,"$movie");if(seed==null)seed=get(screen,"$series");if(seed==null)seed=get(get(screen,"this$0"),"movie");if(seed==null)seed=get(get(screen,"this$0"),"series");if(seed==null){Object id=get(screen,"$streamId");for(Object item:similar)if(id!=null&&text(item,"getStreamId").equals(String.valueOf(id))){seed=item;break;}}
        if(seed==null&&get(screen,"this$0") instanceof Activity)seed=new IntentSeed(((Activity)get(screen,"this$0")).getIntent());
        return seed;}
    /** Delega el cálculo de similares en Content353. */
    public static List<Object> similar(Iterable<?> items, Object seed) {
        return Content353.similar(items, seed);
    }

    /**
     * Scores each item as (1000 − 10 × rank when a recommendation matches) + 2 × rating + 2 if the
     * year is 2023 or later, then sorts in place from highest to lowest. Example: rank 3, rating 8
     * and year 2024 score 1000 − 30 + 16 + 2 = 988, beating an unranked rating-9 title from 2020
     * at 18. IdentityHashMap keeps a separate score for equal but distinct items, and the stable
     * sort preserves their order on ties.
     */
    public static void rankCatalog(List<Object> items){if(items==null)return;Map<Object,Double>scores=new IdentityHashMap<>();for(Object item:items){Object rec=recFor(item);Integer rank=rec==null?null:recommendationRanks.get(identity(rec));double score=(rank==null?0:1000-rank*10)+(rating(item)*2)+(year(item)>=2023?2:0);scores.put(item,score);}Collections.sort(items,(a,b)->Double.compare(scores.get(b),scores.get(a)));}
}
