package ixlavik.utils

/**
 * An action that can be performed and reverted within a context of type [C].
 */
interface UndoRedoAction<C> {
    context(C)
    suspend fun perform()

    context(C)
    suspend fun revert()
}

/**
 * Removes the elements from [index] to the end of the list.
 */
fun <T> MutableList<T>.removeTailFrom(index: Int) {
    subList(index, size).clear()
}
