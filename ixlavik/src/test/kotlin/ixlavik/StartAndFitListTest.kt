/*
 * Exercises start-up and the fit list through the global context: warmup, search, renaming,
 * deleting, and text export and import. session initializes the context on a temporary file with
 * default settings and collects the progress messages. It then runs the block against the fits and
 * closes the context in finally. Several checks read the file back through a fresh repository to
 * see what was persisted.
 */
package ixlavik

import androidx.compose.ui.unit.Density

import eve.data.EveData
import eve.data.load
import ixlavik.fitting.Module
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.toText

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StartAndFitListTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val file get() = File(tmp.root, "fits.dat")

    /**
     * Unlike a plain session, this one also asserts that initialize reported at least one progress
     * message.
     */
    private fun session(block: suspend FitsContext.() -> Unit) = runBlocking {
        IxlavikContext.settings = IxlavikSettings(SettingsFile(null))
        val progress = mutableListOf<String>()
        IxlavikContext.initialize(file, tmp.newFolder(), CompletableDeferred(eveData), isRunningTest = true, progress::add)
        try {
            assertTrue(progress.isNotEmpty())
            IxlavikContext.fits.block()
        } finally {
            IxlavikContext.close()
        }
    }

    @Test
    fun warmupLeavesNoFit() {
        session {
            // Warmup runs on the Swing dispatcher. Afterwards neither the context nor the file may
            // hold a fit.
            withContext(Dispatchers.Swing) { IxlavikContext.warmup(Density(1f)) }
            assertTrue(handles.isEmpty())
        }
        assertTrue(FittingRepository.create(file).fits.isEmpty())
    }

    @Test
    fun fitIsFoundByNameTagAndShipAfterEditsAndGoneAfterDelete() = session {
        val ship = eveData.shipTypes.first()
        val handle = addFit("Alpha", StoredFit(ship.itemId), listOf("brawler"))
        // The same fit is found by a name prefix, by a tag prefix and by its ship's name.
        for (text in listOf("alp", "brawl", ship.name)) {
            assertEquals(listOf(handle), IxlavikContext.queryFits(text))
        }
        setName(handle, "Brawler")
        setTags(handle, listOf("pvp"))
        // After the rename and the retag, both words of the query must match, and the old name no
        // longer finds anything.
        assertEquals(listOf(handle), IxlavikContext.queryFits("brawler pvp"))
        assertEquals(emptyList<FitHandle>(), IxlavikContext.queryFits("alpha"))
        deleteFits(listOf(handle))
        // An empty query returns nothing once the only fit is deleted.
        assertEquals(emptyList<FitHandle>(), IxlavikContext.queryFits(""))
    }

    @Test
    fun exportedFitImportsBackEqual() = session {
        val fit = engineFitOf(addFit("Exported", StoredFit(eveData.shipTypes.first().itemId)))
        val weapon = eveData.moduleTypes.first { eveData.chargesForModule(it).isNotEmpty() }
        modify(fit) {
            fit.fitModule(weapon, 1).setCharge(eveData.chargesForModule(weapon).first())
            fit.fitModule(eveData.moduleTypes.first { it != weapon }, 0)
            fit.addDroneGroup(eveData.droneTypes.first(), 2)
            fit.fitImplant(eveData.implantTypes.first())
            // A drone in the cargo stays in the cargo
            fit.addCargoItem(eveData.droneTypes.first(), 3)
        }
        val text = fit.toText("Exported")
        // single: the exported text must parse into exactly one fit.
        val (name, storedFit) = eveData.fitsFromText(text).single()
        val imported = engineFitOf(addFit(name, storedFit))
        // Exporting the imported fit must give the same text again.
        assertEquals(text, imported.toText(name))
        // Active, as the editor fits a weapon
        assertEquals(Module.State.ACTIVE, imported.modules.all.single { it.type == weapon }.state)
    }

    companion object {
        val eveData = EveData.load()
    }
}
