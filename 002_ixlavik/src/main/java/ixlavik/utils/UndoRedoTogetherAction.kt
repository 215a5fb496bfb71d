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
    // Unlike groupUndoRedoActions, this reverts in the same order as perform. Null actions are
    // skipped.
    override suspend fun revert() {
        action1?.revert()
        action2?.revert()
        action3?.revert()
    }
}
