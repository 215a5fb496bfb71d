/*
 * Drives the fit editor UI through clicks, typing, key presses and the clipboard, then checks the
 * fit it edits. editorTest opens a test context and adds a fit for the given ship. It applies the
 * set-up in one modification, then shows FitEditor offscreen with the current tournament rules.
 * The rules and the clipboard are fields that the composition reads or sets and the test bodies
 * change.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.withKeyDown

import compose.utils.setText

import eve.data.ModuleSlotType
import eve.data.TacticalModeType

import ixlavik.IxlavikContext
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.tournaments.TournamentRules
import ixlavik.withTestContext

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Compose state, so assigning new rules while a test runs recomposes the editor with them.
     */
    private var rules: TournamentRules? by mutableStateOf(null)
    /**
     * Captured from the composition so tests can place text on the clipboard before pasting.
     */
    private lateinit var clipboard: Clipboard

    private fun editorTest(ship: String, setUp: FittingEngine.ModificationScope.(Fit) -> Unit, test: ComposeUiTest.(Fit) -> Unit) =
        withTestContext(tmp) {
            val fits = IxlavikContext.fits
            // The set-up runs in its own modification before any UI exists, so it is not part of
            // the editor's undo history.
            val fit = fits.engineFitOf(fits.addFit("Test", StoredFit(shipType(ship).itemId))).also { fits.modify(it) { setUp(it) } }
            // Tall enough to show the whole editor
            runDesktopComposeUiTest(1200, 2000) {
                setContent {
                    clipboard = LocalClipboard.current
                    OffscreenApplicationUi { FitEditor(fit, tournamentRules = rules) }
                }
                test(fit)
            }
        }

    // Focuses the row showing the text and presses the key, with the modifier key held
    private fun ComposeUiTest.keys(text: String, modifier: Key?, key: Key) = onNodeWithText(text).run {
        // The click focuses the row, so the key input goes to it.
        performClick()
        performKeyInput { if (modifier == null) pressKey(key) else withKeyDown(modifier) { pressKey(key) } }
        // Waits for the key's effect to settle before the caller's assertion.
        waitForIdle()
    }

    /**
     * Low slot 0, or null if it is empty.
     */
    private val Fit.low get() = modules.inSlot(ModuleSlotType.LOW, 0)

    @Test
    fun rowsEmptyRowsAndTheSelectorAddItems() = editorTest("Caracal", { it.fitModule(data.moduleType("Damage Control I"), 0) }) { fit ->
        onNodeWithText("Damage Control I").assertExists()
        assertEquals(2, onAllNodesWithText("Empty low slot").fetchSemanticsNodes().size)
        assertEquals(5, onAllNodesWithText("Empty high slot").fetchSemanticsNodes().size)
        onNodeWithText("Empty drone slot").performClick()
        // While the selector is open, it is the only node that accepts text.
        onNode(hasSetTextAction()).performTextInput("Hobgoblin I")
        waitForIdle()
        // Enter accepts the first suggestion.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
        assertEquals("Hobgoblin I", fit.drones.all.single().type.name)
        onNodeWithText("Hobgoblin I", substring = true).assertExists()
        // The row takes the focus back from the selector
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(0, fit.drones.all.size)
    }

    @Test
    fun shift2SwitchesToSharpshooterAndUndoRestoresDefense() = editorTest("Jackdaw", {}) { fit ->
        keys("Defense", Key.ShiftLeft, Key.Two)
        assertEquals(TacticalModeType.Kind.SHARPSHOOTER, fit.tacticalMode!!.type.kind)
        keys("Sharpshooter", Key.CtrlLeft, Key.Z)
        assertEquals(TacticalModeType.Kind.DEFENSE, fit.tacticalMode!!.type.kind)
    }

    @Test
    fun upDownEnterPickASuggestionAndQuotedNameWordsAreFound() = editorTest("Caracal", {}) { fit ->
        onNodeWithText("Empty implant slot").performClick()
        onNode(hasSetTextAction()).performTextInput("rogue")
        waitForIdle()
        // Down, Down, Up selects the second suggestion. That must be the implant whose quoted name
        // word matched "rogue".
        onNode(hasSetTextAction()).performKeyInput { listOf(Key.DirectionDown, Key.DirectionDown, Key.DirectionUp, Key.Enter).forEach(::pressKey) }
        waitForIdle()
        assertEquals("Eifyr and Co. 'Rogue' Afterburner AB-606", fit.implants.single().type.name)
    }

    @Test
    fun underRulesTypedSuggestionsAreLegalAndAFittedEnvironmentIsShown() =
        editorTest("Caracal", { it.addEnvironment(data.environmentTypes.first { type -> type.name == "Pulsar Class 1" }) }) { fit ->
            rules = object : TournamentRules by NoRules {
                override val hasEnvironments = false
                override fun isBoosterLegal(boosterType: eve.data.BoosterType) = false
            }
            waitForIdle()
            // A fitted environment is still shown even though these rules allow none.
            onNodeWithText("Pulsar Class 1").assertExists()
            onNodeWithText("Empty booster slot").performClick()
            onNode(hasSetTextAction()).performTextInput("blue")
            waitForIdle()
            onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
            waitForIdle()
            // Every booster is illegal, so Enter fits nothing.
            assertEquals(0, fit.boosters.size)
        }

    @Test
    fun moduleStateChangeIsUndoneAndRedone() = editorTest("Caracal", { it.fitModule(data.moduleType("Light Missile Launcher I"), 0) }) { fit ->
        val launcher = { fit.modules.inSlot(ModuleSlotType.HIGH, 0)!! }
        // Space makes the launcher active, Ctrl+Z sets it back to online, and Ctrl+Y makes it
        // active again.
        keys("Light Missile Launcher I", null, Key.Spacebar)
        assertEquals(Module.State.ACTIVE, launcher().state)
        keys("Light Missile Launcher I", Key.CtrlLeft, Key.Z)
        assertEquals(Module.State.ONLINE, launcher().state)
        keys("Light Missile Launcher I", Key.CtrlLeft, Key.Y)
        assertEquals(Module.State.ACTIVE, launcher().state)
    }

    @Test
    fun addToCargoRaisesTheStackAndPasteParsesAnItemLine() = editorTest("Caracal", {
        it.fitModule(data.moduleType("Light Missile Launcher I"), 0)
        it.addCargoItem(data.moduleType("Light Missile Launcher I"), 1)
    }) { fit ->
        keys("Light Missile Launcher I", Key.AltLeft, Key.C)
        assertEquals(listOf(2), fit.cargohold.contents.map { it.amount })
        // The pasted line replaces both the module and its charge.
        clipboard setText "Rapid Light Missile Launcher I, Scourge Light Missile"
        keys("Light Missile Launcher I", Key.CtrlLeft, Key.V)
        val module = fit.modules.inSlot(ModuleSlotType.HIGH, 0)!!
        assertEquals("Rapid Light Missile Launcher I" to "Scourge Light Missile", module.type.name to module.loadedCharge?.type?.name)
        clipboard setText "Nanite Repair Paste x50"
        // The cargo row is now labelled with x2. The pasted line replaces that stack with 50 of
        // the parsed item.
        keys("Light Missile Launcher I x2", Key.CtrlLeft, Key.V)
        assertEquals(listOf("Nanite Repair Paste" to 50), fit.cargohold.contents.map { it.type.name to it.amount })
    }

    @Test
    fun listEditsKeepTheOtherEntriesRefusedPastesChangeNothingAndRemoteOffIsSaved() = editorTest("Caracal", {
        it.addCargoItem(data.chargeType("EMP S"), 3)
        it.addCargoItem(data.chargeType("Iron Charge S"), 1)
        it.addDroneGroup(data.droneTypes.first { it.name == "Hobgoblin I" }, 2)
        it.fitModule(data.moduleType("Small Shield Booster I"), 0)
        it.addModuleEffect(data.moduleType("Stasis Webifier I"))
    }) { fit ->
        keys("EMP S x3", null, Key.Equals)
        assertEquals(listOf("EMP S" to 4, "Iron Charge S" to 1), fit.cargohold.contents.map { it.type.name to it.amount })
        clipboard setText "Small Shield Booster I"
        // A module pasted on the drone row is refused, so the drone group stays.
        keys("Hobgoblin I x2", Key.CtrlLeft, Key.V)
        assertEquals(1, fit.drones.all.size)
        // A cargo line of a fit's text is not a module
        clipboard setText "Stasis Webifier I x1"
        keys("Small Shield Booster I", Key.CtrlLeft, Key.V)
        assertEquals("Small Shield Booster I", fit.modules.inSlot(ModuleSlotType.MEDIUM, 0)!!.type.name)
        keys("Stasis Webifier I", null, Key.Spacebar)
        // Space on the remote effect turns it off, and the file, read through a new repository,
        // shows it as disabled.
        assertEquals(false, FittingRepository.create(File(tmp.root, "fits.dat")).fits.single().fit.moduleEffects.single().enabled)
    }

    @Test
    fun moduleCarouselIsOrderedAndFilteredByTournamentRules() = editorTest("Caracal", { it.fitModule(data.moduleType("Damage Control I"), 0) }) { fit ->
        rules = object : TournamentRules by NoRules {
            override fun isModuleLegal(moduleType: eve.data.ModuleType, shipType: eve.data.ShipType, isFlagship: Boolean) =
                moduleType.name != "Damage Control II"
        }
        keys("Damage Control I", null, Key.DirectionRight)
        assertEquals("Damage Control I", fit.low!!.type.name)
        rules = null
        keys("Damage Control I", null, Key.DirectionRight)
        assertEquals("Damage Control II", fit.low!!.type.name)
        keys("Damage Control II", null, Key.DirectionLeft)
        assertEquals("Damage Control I", fit.low!!.type.name)
    }

    @Test
    fun mutateOpensTheMutationDialog() = editorTest("Caracal", { it.fitModule(data.moduleType("Damage Control I"), 0) }) {
        // Ctrl+M opens the mutation dialog, which names the mutaplasmid for the module.
        keys("Damage Control I", Key.CtrlLeft, Key.M)
        onNodeWithText("Unstable Damage Control Mutaplasmid").assertExists()
    }

    /**
     * Allows every item and environments. Reading compositionRules throws, so the editor must not
     * read it in these tests.
     */
    private object NoRules : TournamentRules {
        override val compositionRules get() = throw UnsupportedOperationException()
        override val hasEnvironments = true
        override fun isModuleLegal(moduleType: eve.data.ModuleType, shipType: eve.data.ShipType, isFlagship: Boolean) = true
        override fun isChargeLegal(chargeType: eve.data.ChargeType, moduleType: eve.data.ModuleType) = true
        override fun isDroneLegal(droneType: eve.data.DroneType) = true
        override fun isImplantLegal(implantType: eve.data.ImplantType) = true
        override fun isBoosterLegal(boosterType: eve.data.BoosterType) = true
    }

    companion object {
        /**
         * A getter, because withTestContext initializes the context anew for each test.
         */
        private val data get() = IxlavikContext.eveData
    }
}
