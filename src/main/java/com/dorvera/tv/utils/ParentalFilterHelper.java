package com.dorvera.tv.utils;

import android.content.Context;

import com.dorvera.tv.data.local.MovieEntity;
import com.dorvera.tv.data.local.SeriesEntity;
import com.dorvera.tv.data.local.StreamEntity;
import com.dorvera.tv.data.model.Recommendation;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper para aplicar filtro parental en listas de contenido
 * Filtra recomendaciones, películas, series y streams
 */
public final class ParentalFilterHelper {
    
    private ParentalFilterHelper() {}
    
    /**
     * Verifica si una recomendación es contenido para adultos
     */
    public static boolean isAdultRecommendation(Context context, Recommendation rec) {
        // A null recommendation counts as not adult, so the list filters keep null entries.
        if (rec == null) return false;
        String title = rec.getContentName();
        // Content is adult if either check flags it: the title with the TMDB genres, or the title
        // text alone.
        return ParentalGuard.isAdult(context, title, rec.getTmdbGenres()) ||
               ParentalGuard.isAdultText(title);
    }
    
    /**
     * Verifica si una película es contenido para adultos
     */
    public static boolean isAdultMovie(Context context, MovieEntity movie) {
        if (movie == null) return false;
        String name = movie.getName();
        String categoryId = movie.getCategoryId();
        String genre = movie.getGenre();
        // Movies are also rejected when only the genre text looks adult, not just the name or
        // category.
        return ParentalGuard.isAdult(context, name, categoryId) ||
               ParentalGuard.isAdultText(name) ||
               ParentalGuard.isAdultText(genre);
    }
    
    /**
     * Verifica si una serie es contenido para adultos
     */
    public static boolean isAdultSeries(Context context, SeriesEntity series) {
        if (series == null) return false;
        String name = series.getName();
        String categoryId = series.getCategoryId();
        String genre = series.getGenre();
        return ParentalGuard.isAdult(context, name, categoryId) ||
               ParentalGuard.isAdultText(name) ||
               ParentalGuard.isAdultText(genre);
    }
    
    /**
     * Verifica si un stream es contenido para adultos
     */
    public static boolean isAdultStream(Context context, StreamEntity stream) {
        // Streams carry no genre, so only the name and category are checked.
        if (stream == null) return false;
        String name = stream.getName();
        String categoryId = stream.getCategoryId();
        return ParentalGuard.isAdult(context, name, categoryId) ||
               ParentalGuard.isAdultText(name);
    }
    
    // ========== Métodos para filtrar listas ==========
    
    /**
     * Filtra una lista de recomendaciones eliminando contenido para adultos
     * @return Nueva lista filtrada (vacía si la entrada es null)
     */
    public static List<Recommendation> filterRecommendations(Context context, List<Recommendation> items) {
        // The result is always a new list, even for null input, and the caller's list is never
        // modified.
        if (items == null) return new ArrayList<>();
        List<Recommendation> filtered = new ArrayList<>();
        for (Recommendation item : items) {
            if (!isAdultRecommendation(context, item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }
    
    /**
     * Filtra una lista de películas eliminando contenido para adultos
     * @return Nueva lista filtrada (vacía si la entrada es null)
     */
    public static List<MovieEntity> filterMovies(Context context, List<MovieEntity> items) {
        if (items == null) return new ArrayList<>();
        List<MovieEntity> filtered = new ArrayList<>();
        for (MovieEntity item : items) {
            if (!isAdultMovie(context, item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }
    
    /**
     * Filtra una lista de series eliminando contenido para adultos
     * @return Nueva lista filtrada (vacía si la entrada es null)
     */
    public static List<SeriesEntity> filterSeries(Context context, List<SeriesEntity> items) {
        if (items == null) return new ArrayList<>();
        List<SeriesEntity> filtered = new ArrayList<>();
        for (SeriesEntity item : items) {
            if (!isAdultSeries(context, item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }
    
    /**
     * Filtra una lista de streams eliminando contenido para adultos
     * @return Nueva lista filtrada (vacía si la entrada es null)
     */
    public static List<StreamEntity> filterStreams(Context context, List<StreamEntity> items) {
        if (items == null) return new ArrayList<>();
        List<StreamEntity> filtered = new ArrayList<>();
        for (StreamEntity item : items) {
            if (!isAdultStream(context, item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }
    
    /**
     * Filtra una lista mixta de elementos
     * Delegates based on item type; unknown types are kept
     */
    public static <T> List<T> filterContentList(Context context, List<T> items) {
        // Raw types let one list hold mixed entities. Unknown types and null entries are always
        // kept, never filtered.
        if (items == null) return new ArrayList<>();
        List filtered = new ArrayList<>();
        for (Object item : items) {
            boolean shouldInclude = true;
            
            if (item instanceof Recommendation) {
                shouldInclude = !isAdultRecommendation(context, (Recommendation) item);
            } else if (item instanceof MovieEntity) {
                shouldInclude = !isAdultMovie(context, (MovieEntity) item);
            } else if (item instanceof SeriesEntity) {
                shouldInclude = !isAdultSeries(context, (SeriesEntity) item);
            } else if (item instanceof StreamEntity) {
                shouldInclude = !isAdultStream(context, (StreamEntity) item);
            }
            
            if (shouldInclude) {
                filtered.add(item);
            }
        }
        return filtered;
    }
}
