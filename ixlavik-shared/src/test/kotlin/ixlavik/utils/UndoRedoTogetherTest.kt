/*
 * Checks that undoRedoTogether reverts its actions in reverse order. fitModule's revert reads the
 * Rifter list that addFit's revert removes, so reverting addFit first would make getValue throw,
 * and the map would not end up empty.
 */
package ixlavik.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UndoRedoTogetherTest {
    /**
     * Builds an action over the Unit context, which the test supplies with with(Unit).
     */
    private fun action(onPerform: () -> Unit, onRevert: () -> Unit) = object : UndoRedoAction<Unit> {
        context(Unit)
        override suspend fun perform() = onPerform()

        context(Unit)
        override suspend fun revert() = onRevert()
    }

    @Test
    fun aLaterActionIsRevertedBeforeTheOneItDependsOn() = runBlocking {
        val modulesByFit = mutableMapOf<String, MutableList<String>>()
        val addFit = action({ modulesByFit["Rifter"] = mutableListOf() }, { modulesByFit.remove("Rifter") })
        val fitModule = action({ modulesByFit.getValue("Rifter").add("Gyrostabilizer I") }, { modulesByFit.getValue("Rifter").removeLast() })
        val together = undoRedoTogether(addFit, fitModule, null)
        with(Unit) {
            together.perform()
            assertEquals(mapOf("Rifter" to listOf("Gyrostabilizer I")), modulesByFit)
            together.revert()
        }
        assertEquals(emptyMap<String, List<String>>(), modulesByFit)
    }
}
