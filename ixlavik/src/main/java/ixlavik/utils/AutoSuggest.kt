package ixlavik.utils

/**
 * Gives the suggestions for a query; may take a while, so it suspends.
 */
fun interface AutoSuggest<T> {
    suspend operator fun invoke(query: String): List<T>
}

/**
 * The suggestions, but [items] for a blank query.
 */
fun <T> AutoSuggest<T>.onEmptyQueryReturn(items: () -> List<T>): suspend (String) -> List<T> =
    { query -> if (query.isBlank()) items() else this(query) }
