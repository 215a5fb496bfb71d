package ixlavik.utils

/**
 * Combines the given [UndoRedoAction]s to be undone and redone at the same time.
 */
fun <C> undoRedoTogether(
    action1: UndoRedoAction<C>?,
    action2: UndoRedoAction<C>?,
    action3: UndoRedoAction<C>?,
): UndoRedoAction<C> = object : UndoRedoAction<C> {
    context(C)
    override suspend fun perform() {
        action1?.perform()
        action2?.perform()
        action3?.perform()
    }

    context(C)
    // Reverted in reverse order, like groupUndoRedoActions, so later actions are undone before the
    // ones they may depend on. Null actions are skipped.
    override suspend fun revert() {
        action3?.revert()
        action2?.revert()
        action1?.revert()
    }
}
