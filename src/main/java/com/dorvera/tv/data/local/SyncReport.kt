package com.dorvera.tv.data.local

/**
 * Resultado de una sincronización: cuántos items hay por sección y qué
 * problemas hubo.
 */
data class SyncReport(
    val live: SectionOutcome,
    val movies: SectionOutcome,
    val series: SectionOutcome
) {
    /** Mensajes de advertencia para mostrar al usuario (puede haber varios). */
    val warnings: List<String> get() {
        // KeptPrevious warnings always come before Failed ones, each group in live, movies, series
        // order. Other outcomes add nothing, so the list is empty when no section kept its
        // previous catalog or failed.
        val out = mutableListOf<String>()
        (live as? SectionOutcome.KeptPrevious)?.let { out += "TV en vivo: ${it.reason}. Se conservó el catálogo anterior." }
        (movies as? SectionOutcome.KeptPrevious)?.let { out += "Películas: ${it.reason}. Se conservó el catálogo anterior." }
        (series as? SectionOutcome.KeptPrevious)?.let { out += "Series: ${it.reason}. Se conservó el catálogo anterior." }
        (live as? SectionOutcome.Failed)?.let { out += "TV en vivo no disponible: ${it.reason}" }
        (movies as? SectionOutcome.Failed)?.let { out += "Películas no disponibles: ${it.reason}" }
        (series as? SectionOutcome.Failed)?.let { out += "Series no disponibles: ${it.reason}" }
        return out
    }

    /** True si se logró cargar al menos 1 item en alguna sección. */
    val hasAnyContent: Boolean
        get() = live.count > 0 || movies.count > 0 || series.count > 0

    /** True si las 3 secciones fallaron por completo. */
    val allFailed: Boolean
        get() = (live is SectionOutcome.Failed && movies is SectionOutcome.Failed && series is SectionOutcome.Failed)
}
