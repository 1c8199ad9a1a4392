package com.dorvera.tv.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Ajustes de layout aplicados en tiempo de ejecución: recorte del hero y
 * altura/padding de la lista de episodios en el detalle.
 */
public final class Layout355 {

    private Layout355() {}

    private static int dp(View v, int dp) {
        // Rounds to whole pixels: 184dp at density 2.75 gives 506.
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    private static View find(View root, String name) {
        // getIdentifier returns 0 for an unknown name, so find returns null.
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    // Hero: el contenedor recorta a sus hijos y la imagen se muestra en
    // CENTER_CROP, sin escala ni desplazamiento.
    public static void prepareHero(ViewGroup container, ImageView image, boolean attachedToWindow) {
        if (container == null) return;
        container.setClipChildren(true);
        container.setClipToPadding(true);
        if (image == null) return;
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setScaleX(1f);
        image.setScaleY(1f);
        image.setTranslationX(0f);
        image.setTranslationY(0f);
    }

    // Lista de episodios: altura fija de 184dp, padding superior/inferior de 8dp
    // y sin el weight que la estiraba.
    public static void prepareDetail(View view) {
        if (view == null) return;

        View episodes = find(view, "tvSeriesDetailEpisodes");
        // The series detail id is tried first, then the generic one.
        if (episodes == null) episodes = find(view, "tvDetailEpisodes");
        if (episodes == null) return;

        ViewGroup.LayoutParams lp = episodes.getLayoutParams();
        boolean changed = false;
        int comfortable = dp(episodes, 184);
        // Layout params are reassigned only on change, because setLayoutParams requests a new
        // layout pass.
        if (lp.height != comfortable) { lp.height = comfortable; changed = true; }
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) lp;
            if (l.weight != 0f) { l.weight = 0f; changed = true; }
        }
        if (changed) episodes.setLayoutParams(lp);
        // Scrolls inside the fixed 184dp box are not shared with an enclosing scrolling parent.
        episodes.setNestedScrollingEnabled(false);
        episodes.setPadding(episodes.getPaddingLeft(), dp(episodes, 8),
                episodes.getPaddingRight(), dp(episodes, 8));
    }

    public static void seriesSimilarAdded(View rootView) {
        // Every adjustment here sets fixed values, so running it again after similar titles are
        // added gives the same result.
        prepareDetail(rootView);
    }
}
