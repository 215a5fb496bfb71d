package ixlavik.utils

/**
 * Joins multiple actions together, so that they are undone -- and redone -- as a single action.
 */
fun <C> groupUndoRedoActions(actions: List<UndoRedoAction<C>>): UndoRedoAction<C> = object : UndoRedoAction<C> {
    context(C)
    override suspend fun perform() = actions.forEach {
        it.perform()
    }

    context(C)
    // Reverted in reverse order, so later actions are undone before the ones they may depend on.
    override suspend fun revert() = actions.asReversed().forEach {
        it.revert()
    }
}
