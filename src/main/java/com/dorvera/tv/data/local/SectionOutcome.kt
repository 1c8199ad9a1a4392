/*
 * Models the four outcomes of one section refresh; count reduces each outcome to a single item
 * number.
 */
package com.dorvera.tv.data.local

/**
 * Result of refreshing one catalogue section.
 */
sealed class SectionOutcome {
    data class Updated(val items: Int) : SectionOutcome()
    data class KeptPrevious(val items: Int, val reason: String) : SectionOutcome()
    data class Failed(val reason: String) : SectionOutcome()
    object EmptyValid : SectionOutcome()

    /**
     * Failed and EmptyValid both give 0, so count alone cannot tell them apart.
     */
    val count: Int
        get() = when (this) {
            is Updated -> items
            is KeptPrevious -> items
            EmptyValid -> 0
            is Failed -> 0
        }
}
