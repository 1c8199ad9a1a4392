/*
 * Rebuilds the home screen's row lists by reflection so that a published selection of hero
 * banners, top movies and top series leads each bound adapter's rows, and it drives a timed hero
 * banner carousel. publish stores one shared Selection, and attach records a Binding from an
 * adapter to its RecyclerView in a weak map. submit merges incoming rows with the selection,
 * writes the result into the adapter, and replays the difference as item notifications. apply
 * walks the activity's homeView tree, resubmitting bound adapters and refreshing Hero tags. Scope
 * and account strings from Content353 must match the view's context before anything changes.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class Home356 {
    /**
     * Main-looper handler that runs both the 60 ms deferred resubmit in submit and the 9000 ms
     * hero rotation in Hero.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Key for View.setTag/getTag under which attachHero stores the Hero runnable on the adapter's
     * host view; nativeHeroJob and applyTree read it back with the same key.
     */
    private static final int HERO_TAG = 2117427201;
    /**
     * Weak keys let an adapter that is otherwise unreachable drop out together with its Binding,
     * so this map does not keep adapters alive.
     */
    private static final Map<Object, Binding> BINDINGS = new WeakHashMap<>();
    /**
     * Latest published selection, shared by every adapter. Each reader copies it to a local once,
     * so a single call works on one snapshot even if publish replaces it meanwhile.
     */
    private static volatile Selection current;
    private Home356() {}

    /**
     * Searches the runtime class and then each superclass for a declared field. Any exception
     * moves the search on, so null means no target, no such field, or a field that holds null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Unlike field, only a missing field continues the search. Other reflective failures, such as
     * a wrong value type, reach the caller. Boxed values are unboxed for primitive fields, so
     * heroIndex can be set with 0.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches on name and parameter count only, then lets invoke sort out the types. An
     * IllegalArgumentException tries the next candidate, while an exception thrown inside the
     * method propagates. Passing (Object) null sends one null argument, so cancel resolves to its
     * one-parameter form.
     */
    private static Object method(Object target, String name, Object... args) throws Exception {
        for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls a no-argument method by name. A null result or any failure yields an empty string, so
     * callers can compare without null checks.
     */
    private static String text(Object item, String method) {
        try {
            Object value = method(item, method);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Prefers getType() over the class name. A row whose getType returns HERO gives "HERO", while
     * a class named Hero without that method gives "Hero".
     */
    private static String kind(Object model) {
        String simple = model.getClass().getSimpleName();
        String type = text(model, "getType");
        return type.isEmpty() ? simple : type;
    }

    /**
     * These are the kinds that merge builds itself. They are filtered out of incoming rows so they
     * are not duplicated; both the phone spellings and the TV spellings are listed.
     */
    private static boolean editorial(Object model) {
        String type = kind(model);
        return type.equals("Hero") || type.equals("HERO") || type.equals("RecommendedMovies")
                || type.equals("RecommendedSeries") || type.equals("TOP10_MOVIES") || type.equals("TOP10_SERIES");
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It gives up with null after 8
     * levels, on a context that is not a wrapper, or on a wrapper whose base context is itself.
     */
    private static Activity owner(Context context) {
        Context current = context;
        for (int depth = 0; depth < 8 && current != null; depth++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) return null;
            current = next;
        }
        return null;
    }

    /**
     * True when recycler is the host itself or any ancestor in the host's parent chain. A non-View
     * recycler, including the null that field returns, is never attached.
     */
    private static boolean attached(Object recycler, View host) {
        if (!(recycler instanceof View)) return false;
        ViewParent parent = host.getParent();
        while (parent != null) {
            if (parent == recycler) return true;
            parent = parent.getParent();
        }
        return recycler == host;
    }

    /**
     * Compares class names up the hierarchy, so RecyclerView subclasses also match without a
     * compile-time reference to the class.
     */
    private static boolean recyclerView(View view) {
        for (Class<?> owner = view.getClass(); owner != null; owner = owner.getSuperclass()) {
            if (owner.getName().equals("androidx.recyclerview.widget.RecyclerView")) return true;
        }
        return false;
    }

    /**
     * Phone adapters are always bound. Other adapters are bound only when the recycler sits inside
     * the activity's homeView, so lists on other screens are never merged. Calling this again
     * replaces the Binding and recaptures scope and account from the current context.
     */
    public static void attach(Object adapter, View recycler) {
        String type = adapter.getClass().getSimpleName();
        if (!type.equals("HomeAdapter")) {
            Activity activity = owner(recycler.getContext());
            if (activity == null || !attached(field(activity, "homeView"), recycler)) return;
        }
        BINDINGS.put(adapter, new Binding(recycler));
    }

    /**
     * Stores a Hero for the adapter's view field on that view. Any failure, such as view not being
     * a View, leaves the view untagged.
     */
    public static void attachHero(Object adapter) {
        try {
            View host = (View) field(adapter, "view");
            if (host != null) host.setTag(HERO_TAG, new Hero(adapter, host));
        } catch (Exception ignored) {}
    }

    /**
     * Supplies the selection's banners only when the selection's scope equals the scope of the
     * host view's context; otherwise the caller's own list is returned unchanged.
     */
    public static List<?> heroRows(Object adapter, List<?> fallback) {
        Selection selection = current;
        Object host = field(adapter, "view");
        if (selection != null && host instanceof View && selection.scope.equals(Content353.scopeKey(((View) host).getContext()))) {
            return selection.banners;
        }
        return fallback;
    }

    /**
     * Cancels the job passed in by calling cancel with a single null argument, then starts the
     * Hero timer tagged on the host view.
     */
    public static void nativeHeroJob(Object adapter, Object job) {
        try {
            method(job, "cancel", (Object) null);
        } catch (Exception ignored) {}
        Object host = field(adapter, "view");
        if (host instanceof View) {
            Object tag = ((View) host).getTag(HERO_TAG);
            if (tag instanceof Hero) ((Hero) tag).start();
        }
    }

    /**
     * Builds a nested HomeItem class by name. A null title selects the List-only constructor, so
     * mobileRow("Hero", null, banners) calls HomeItem$Hero(List).
     */
    private static Object mobileRow(String name, String title, List<?> items) throws Exception {
        Class<?> type = Class.forName("com.dorvera.tv.ui.home.HomeItem$" + name);
        return title == null
                ? type.getConstructor(List.class).newInstance(items)
                : type.getConstructor(String.class, List.class).newInstance(title, items);
    }

    /**
     * kind must name a public static field of TvRowType. Any other name throws
     * NoSuchFieldException, which the caller swallows.
     */
    private static Object tvRow(String kind, String title, List<?> items) throws Exception {
        Class<?> row = Class.forName("com.dorvera.tv.ui.tv.TvContentRow");
        Class<?> rowType = Class.forName("com.dorvera.tv.ui.tv.TvRowType");
        Constructor<?> constructor = row.getConstructor(String.class, rowType, List.class);
        Object typed = rowType.getField(kind).get(null);
        return constructor.newInstance(title, typed, items);
    }

    /**
     * If the bound recycler is gone or its account scope differs from the one captured at attach,
     * this returns an empty list, so submit clears the adapter. Otherwise it refreshes
     * binding.scope. Without a selection in that scope, rows are copied unchanged. Example on TV
     * with 3 banners, 10 movies and 0 series: [HERO, Continue, TOP10_MOVIES] becomes [that HERO
     * row, new TOP10_MOVIES row, Continue].
     */
    private static List<Object> merge(Object adapter, List<?> rows, Binding binding) throws Exception {
        Selection selection = current;
        View recycler = binding == null ? null : binding.recycler.get();
        if (binding != null && (recycler == null || !binding.account.equals(Content353.accountScope(recycler.getContext())))) return Collections.emptyList();
        if (binding != null) binding.scope = Content353.scopeKey(recycler.getContext());
        if (selection == null || binding == null || !selection.scope.equals(binding.scope)) return new ArrayList<>(rows);

        boolean phone = adapter.getClass().getSimpleName().equals("HomeAdapter");
        List<Object> output = new ArrayList<>();
        if (phone && !selection.banners.isEmpty()) output.add(mobileRow("Hero", null, selection.banners));
        if (!phone && !selection.banners.isEmpty()) {
            Object editorialHero = null;
            // The TV hero row is built with no items. An incoming HERO row is reused so it keeps
            // its identity, and an empty one with a blank title is created only when none exists.
            for (Object row : rows) if (kind(row).equals("HERO")) { editorialHero = row; break; }
            output.add(editorialHero == null ? tvRow("HERO", "", Collections.emptyList()) : editorialHero);
        }
        if (!selection.movies.isEmpty()) {
            output.add(phone ? mobileRow("RecommendedMovies", "Top 10 películas del momento", selection.movies)
                    : tvRow("TOP10_MOVIES", "Top 10 Películas", selection.movies));
        }
        if (!selection.series.isEmpty()) {
            output.add(phone ? mobileRow("RecommendedSeries", "Top 10 series del momento", selection.series)
                    : tvRow("TOP10_SERIES", "Top 10 Series", selection.series));
        }
        // Incoming rows that are not editorial keep their relative order after the editorial rows.
        for (Object row : rows) if (!editorial(row)) output.add(row);
        return output;
    }

    /**
     * Diff identity made of kind and title, for example "TOP10_MOVIES|Top 10 Películas". Two rows
     * with the same kind and title share one key.
     */
    private static String key(Object row) {
        return kind(row) + "|" + text(row, "getTitle");
    }

    /**
     * Returns a copy, so the before snapshot in submit does not change when the adapter's own list
     * is cleared and refilled.
     */
    private static List<Object> rows(Object adapter) {
        Object source = field(adapter, adapter.getClass().getSimpleName().equals("HomeAdapter") ? "items" : "rows");
        return source instanceof List ? new ArrayList<>((List<?>) source) : new ArrayList<>();
    }

    /**
     * An adapter without a live Binding skips the deferral check, and merge then passes its rows
     * through unchanged.
     */
    public static void submit(Object adapter, List<?> incoming) {
        Binding binding = BINDINGS.get(adapter);
        View recycler = binding == null ? null : binding.recycler.get();
        if (recycler != null) {
            try {
                // Defer while the RecyclerView is laying out or scrolling.
                if (Boolean.TRUE.equals(method(recycler, "isComputingLayout")) || ((Number) method(recycler, "getScrollState")).intValue() != 0) {
                    // Only the newest list is kept while busy. One post at a time retries through
                    // submit after 60 ms, and that retry may defer again.
                    binding.pending = new ArrayList<>(incoming);
                    if (!binding.scheduled) {
                        binding.scheduled = true;
                        MAIN.postDelayed(() -> {
                            binding.scheduled = false;
                            List<?> deferred = binding.pending;
                            binding.pending = null;
                            if (deferred != null) submit(adapter, deferred);
                        }, 60L);
                    }
                    return;
                }
            } catch (Exception ignored) {}
        }
        // A direct submit supersedes any deferred list, so a post that is already queued finds
        // pending null and does nothing.
        if (binding != null) binding.pending = null;
        try {
            List<Object> merged = merge(adapter, incoming, binding);
            List<Object> before = rows(adapter);
            // Lists compare element by element, so unchanged content produces no writes and no
            // notifications.
            if (before.equals(merged)) return;

            if (adapter.getClass().getSimpleName().equals("HomeAdapter")) {
                boolean previousHero = false;
                for (Object row : before) if (kind(row).equals("Hero")) previousHero = true;
                boolean nextHero = false;
                for (Object row : merged) if (kind(row).equals("Hero")) nextHero = true;
                // On phone, when the hero row disappears, the adapter's own job is cancelled and
                // the index is reset, so a later hero starts from its first banner.
                if (previousHero && !nextHero) {
                    Object job = field(adapter, "heroJob");
                    if (job != null) {
                        try {
                            method(job, "cancel", (Object) null);
                        } catch (Exception ignored) {}
                    }
                    setField(adapter, "heroJob", null);
                    setField(adapter, "heroIndex", 0);
                }
            }

            if (adapter.getClass().getSimpleName().equals("HomeAdapter")) {
                // The phone adapter keeps its list object and has its contents replaced. Other
                // adapters have their rows field pointed at the merged list.
                List<Object> target = (List<Object>) field(adapter, "items");
                target.clear();
                target.addAll(merged);
            } else {
                setField(adapter, "rows", merged);
            }

            // Replay the difference as fine-grained adapter notifications.
            List<Object> working = new ArrayList<>(before);
            // working mirrors the adapter after each notification. Every index first looks for the
            // same key at or after itself, then inserts, moves, or marks a change. Example: before
            // [A,B,C] and merged [B,A'] give a move from 1 to 0, then a change at 1 (A to A'),
            // then a removal at 2.
            for (int index = 0; index < merged.size(); index++) {
                Object next = merged.get(index);
                int source = -1;
                String id = key(next);
                for (int search = index; search < working.size(); search++) {
                    if (key(working.get(search)).equals(id)) {
                        source = search;
                        break;
                    }
                }
                if (source < 0) {
                    working.add(index, next);
                    method(adapter, "notifyItemInserted", index);
                    continue;
                }
                if (source != index) {
                    working.add(index, working.remove(source));
                    method(adapter, "notifyItemMoved", source, index);
                }
                if (!Objects.equals(working.get(index), next)) {
                    working.set(index, next);
                    method(adapter, "notifyItemChanged", index);
                }
            }
            // Extra trailing rows are removed from the end backwards, so each notified index is
            // still valid when it is reported.
            for (int index = working.size() - 1; index >= merged.size(); index--) {
                working.remove(index);
                method(adapter, "notifyItemRemoved", index);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the selection for every adapter but refreshes no view; apply or a later submit
     * brings it on screen. Selection copies the lists.
     */
    public static void publish(String scope, String signature, List<?> banners,
                               List<?> movies, List<?> series) {
        current = new Selection(scope, signature, banners, movies, series);
        com.dorvera.tv.utils.ContentUi351.remember(banners);
        com.dorvera.tv.utils.ContentUi351.remember(movies);
        com.dorvera.tv.utils.ContentUi351.remember(series);
    }

    public static void apply(Activity activity) {
        Selection selection = current;
        // A selection published for another scope leaves this activity untouched.
        if (selection == null || !selection.scope.equals(Content353.scopeKey(activity))) return;
        Object root = field(activity, "homeView");
        if (root instanceof View) applyTree((View) root);
    }

    /**
     * Resubmits an adapter's current rows, which merge filters and rebuilds. It does not descend
     * into a RecyclerView's children.
     */
    private static void applyTree(View view) {
        if (recyclerView(view)) {
            try {
                Object adapter = view.getClass().getMethod("getAdapter").invoke(view);
                if (adapter != null && BINDINGS.containsKey(adapter)) submit(adapter, rows(adapter));
            } catch (Exception ignored) {}
            return;
        }

        Object tag = view.getTag(HERO_TAG);
        if (tag instanceof Hero) {
            Hero hero = (Hero) tag;
            Object adapter = hero.adapter.get();
            Selection selection = current;
            // The hero is refreshed only when the view's account still equals the one captured in
            // attachHero and the selection's scope matches the view's scope.
            if (adapter != null && selection != null && hero.account.equals(Content353.accountScope(view.getContext()))
                    && selection.scope.equals(Content353.scopeKey(view.getContext()))) {
                try {
                    hero.scope = selection.scope;
                    List<?> previous = (List<?>) field(adapter, "heroRecs");
                    List<?> banners = selection.banners;
                    if (!Objects.equals(previous, banners)) {
                        // Keeps the banner on screen by matching content ids, with the last match
                        // winning and 0 as the default. Example: current id b in [a, b, c] gives
                        // index 1.
                        String currentId = text(field(adapter, "currentHeroRec"), "getContentId");
                        int index = 0;
                        for (int i = 0; i < banners.size(); i++) {
                            if (currentId.equals(text(banners.get(i), "getContentId"))) {
                                index = i;
                            }
                        }
                        setField(adapter, "heroRecs", banners);
                        setField(adapter, "heroIndex", index);
                        setField(adapter, "currentHeroRec", banners.isEmpty() ? null : banners.get(index));
                        View container = (View) field(adapter, "heroContainer");
                        if (container != null) {
                            container.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
                            if (!banners.isEmpty()) {
                                method(adapter, "buildDots", banners.size());
                                method(adapter, "updateHeroViews", false);
                            }
                        }
                    }
                    // With fewer than two banners the pending rotation is removed. Otherwise start
                    // posts one unless a post is already scheduled.
                    if (selection.banners.size() < 2) {
                        MAIN.removeCallbacks(hero);
                        hero.scheduled = false;
                    } else {
                        hero.start();
                    }
                } catch (Exception ignored) {}
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) applyTree(group.getChildAt(index));
        }
    }

    /**
     * Immutable snapshot of one publish call. Copying the lists keeps later changes to the
     * caller's lists from showing here.
     */
    private static final class Selection {
        final String scope;
        final String signature;
        final List<?> banners;
        final List<?> movies;
        final List<?> series;

        Selection(String scope, String signature, List<?> banners, List<?> movies, List<?> series) {
            this.scope = scope;
            this.signature = signature;
            this.banners = Collections.unmodifiableList(new ArrayList<>(banners));
            this.movies = Collections.unmodifiableList(new ArrayList<>(movies));
            this.series = Collections.unmodifiableList(new ArrayList<>(series));
        }
    }

    /**
     * account is fixed when the adapter is attached, while merge refreshes scope on every submit;
     * pending and scheduled serve submit's deferral.
     */
    private static final class Binding {
        final WeakReference<View> recycler;
        final String account;
        String scope;
        List<?> pending;
        boolean scheduled;
        Binding(View view) {
            recycler = new WeakReference<>(view);
            scope = Content353.scopeKey(view.getContext());
            account = Content353.accountScope(view.getContext());
        }
    }

    /**
     * Self-reposting carousel step. It holds its adapter and view weakly, so a pending post does
     * not keep them alive.
     */
    private static final class Hero implements Runnable {
        final WeakReference<Object> adapter;
        final WeakReference<View> view;
        final String account;
        String scope;
        boolean scheduled;
        Hero(Object adapter, View view) {
            this.adapter = new WeakReference<>(adapter);
            this.view = new WeakReference<>(view);
            scope = Content353.scopeKey(view.getContext());
            account = Content353.accountScope(view.getContext());
        }

        @Override
        public void run() {
            scheduled = false;
            Object owner = adapter.get();
            View host = view.get();
            if (owner == null || host == null || !host.isAttachedToWindow()) return;
            // A scope change ends the chain without reposting. applyTree later sets the new scope
            // and calls start again.
            if (!scope.equals(Content353.scopeKey(host.getContext()))) return;
            try {
                List<?> banners = (List<?>) field(owner, "heroRecs");
                if (banners != null && banners.size() > 1) {
                    // The index wraps around: heroIndex 2 with 3 banners gives 3, and 3 % 3 = 0.
                    int next = ((Number) field(owner, "heroIndex")).intValue() + 1;
                    setField(owner, "heroIndex", next % banners.size());
                    setField(owner, "currentHeroRec", banners.get(next % banners.size()));
                    method(owner, "updateHeroViews", false);
                }
                start();
            } catch (Exception ignored) {}
        }

        void start() {
            View host = view.get();
            Object owner = adapter.get();
            Object heroes = owner == null ? null : field(owner, "heroRecs");
            // The scheduled flag prevents double posting. A detached view or fewer than two
            // banners stops rotation until start is called again.
            if (!scheduled && host != null && host.isAttachedToWindow()
                    && heroes instanceof List && ((List<?>) heroes).size() > 1) {
                scheduled = true;
                MAIN.postDelayed(this, 9000L);
            }
        }
    }
}
