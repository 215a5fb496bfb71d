/*
 * Keeps a linear undo/redo history of actions, each performed or reverted inside the context
 * returned by contextProvider. The list holds every recorded action, and index counts how many of
 * its leading entries are applied: undo reverts the entry just before index, and redo performs the
 * entry at index. Appending first discards the entries that could still be redone. Composite steps
 * are performed as they are added, then recorded as one entry.
 */
package ixlavik.utils

class UndoRedoQueue<C>(
    val contextProvider: () -> C,
) {
    interface CompositeUndoRedoScope<C> {
        suspend fun performAndAddStep(action: UndoRedoAction<C>)
    }

    private val actions: MutableList<UndoRedoAction<C>> = mutableListOf()

    // The number of actions at the start of [actions] that are currently applied
    private var index: Int = 0

    suspend fun performAndAppend(action: UndoRedoAction<C>) {
        with(contextProvider()) {
            action.perform()
        }
        append(action)
    }

    suspend fun performAndMergeOrAppend(
        merge: (UndoRedoAction<C>?) -> Pair<UndoRedoAction<C>, Boolean>,
    ) {
        // merge receives the last applied action, or null when index is 0. A true flag lowers
        // index so that append drops that action and stores the merged one in its place.
        val (action, replace) = merge(actions.getOrNull(index - 1))
        if (replace) {
            check(index != 0) { "No last action; it can't be replaced" }
            --index
        }

        performAndAppend(action)
    }

    fun append(action: UndoRedoAction<C>) {
        // Removes the undone actions from index onward, so new work clears the redo history.
        actions.removeTailFrom(index)
        actions.add(action)
        ++index
    }

    suspend fun undo(): Boolean {
        if (index == 0) return false

        with(contextProvider()) {
            val action = actions[index - 1]
            action.revert()
        }
        --index
        return true
    }

    suspend fun redo(): Boolean {
        if (index == actions.size) return false

        with(contextProvider()) {
            val action = actions[index]
            action.perform()
        }
        ++index
        return true
    }

    fun isEmpty(): Boolean = actions.isEmpty()

    fun clear() {
        actions.clear()
        index = 0
    }

    suspend fun performAndAppendComposite(
        block: suspend CompositeUndoRedoScope<C>.() -> Unit,
    ) {
        val steps = mutableListOf<UndoRedoAction<C>>()
        val scope = object: CompositeUndoRedoScope<C> {
            override suspend fun performAndAddStep(action: UndoRedoAction<C>) {
                with(contextProvider()) {
                    action.perform()
                }
                steps.add(action)
            }
        }

        scope.block()
        // A block that adds no steps records nothing.
        if (steps.isEmpty()) return

        append(object: UndoRedoAction<C> {
            context(C)
            override suspend fun perform() {
                for (action in steps) {
                    action.perform()
                }
            }

            context(C)
            override suspend fun revert() {
                // Reverts in reverse order, so later steps are undone before the steps they
                // followed.
                for (action in steps.reversed()) {
                    action.revert()
                }
            }
        })
    }
}
