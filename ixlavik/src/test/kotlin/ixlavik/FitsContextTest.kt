/*
 * Checks that fits survive a round trip through the fits context and the fits file, and how
 * loading reacts to unknown items and to a corrupt file. Each session points the global context at
 * the same temporary file, runs a block against its fits, and always closes the context again, so
 * one test can open several sessions in a row. Between sessions, storedFits reads the file through
 * a fresh repository. What it returns is what was really written, not what the open context holds
 * in memory.
 */
package ixlavik

import eve.data.Attributes
import eve.data.DamageType
import eve.data.EveData
import eve.data.TacticalModeType
import eve.data.load
import ixlavik.fitting.Module
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.mutatedWith

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FitsContextTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so the path is built from the rule's root each time it is read; the temporary
     * folder exists only once the rule is running.
     */
    private val file get() = File(tmp.root, "fits.dat")

    /**
     * isRunningTest defaults to true, and only the backup test turns it off. Closing in finally
     * also runs when the block throws, which lets a later session in the same test initialize the
     * context again.
     */
    private suspend fun <T> session(isRunningTest: Boolean = true, block: suspend FitsContext.() -> T): T {
        IxlavikContext.settings = IxlavikSettings(SettingsFile(null))
        // The deferred is already completed with the shared data, so no data load is awaited;
        // progress messages are ignored.
        IxlavikContext.initialize(file, tmp.newFolder(), CompletableDeferred(eveData), isRunningTest) {}
        try {
            return IxlavikContext.fits.block()
        } finally {
            IxlavikContext.close()
        }
    }

    /**
     * Call this only outside a session, after the context has closed; it reads the file with a new
     * repository.
     */
    private fun storedFits() = FittingRepository.create(file).fits.map { it.fit }

    @Test
    fun fitsWithEveryPartLoadBackEqual() = runBlocking {
        session {
            val data = IxlavikContext.eveData
            // A ship with tactical modes, so fit A can store a mode; B takes a subsystem ship, so
            // the stored fits cover both kinds.
            val ship = data.shipTypes.first { it.hasTacticalModes }
            val a = engineFitOf(addFit("A", StoredFit(ship.itemId)))
            val b = engineFitOf(addFit("B", StoredFit(data.shipTypes.first { it.usesSubsystems }.itemId)))
            // Both fits exist before either is modified, because each one adds an effect that
            // points at the other.
            modify(b) {
                setFlagship(b, true)
                b.ship.setPilotSecurityStatus(this, -2.5)
                b.addHostileEffect(a)
            }
            modify(a) {
                a.setTacticalMode(data.tacticalModeTypes(ship)[TacticalModeType.Kind.SHARPSHOOTER])
                val weapon = data.moduleTypes.first { data.chargesForModule(it).isNotEmpty() }
                a.fitModule(weapon, 1).apply {
                    setCharge(data.chargesForModule(weapon).first())
                    setState(Module.State.ACTIVE)
                    setEnabled(false)
                }
                val mutable = data.moduleTypes.first { data.mutaplasmidsMutating(it).isNotEmpty() }
                val ranges = data.mutaplasmidsMutating(mutable).first().attributeRanges
                // Each mutated attribute becomes the base value times the start of its range, for
                // example 100 with a range starting at 0.9 gives 90.
                val values = ranges.mapValues { (attribute, range) -> mutable.attributeValue(attribute) * range.start }
                a.fitModule(mutable.mutatedWith(data.mutaplasmidsMutating(mutable).first(), values), 3)
                // Spoolup and adaptive modules are fitted only if the data has such a type, so
                // slots 4 and 5 can stay empty.
                data.moduleTypes.firstOrNull { it.hasAttribute(Attributes.damageMultiplierBonusPerCycle) }
                    ?.let { a.fitModule(it, 4).setSpoolupCycles(1) }
                data.moduleTypes.firstOrNull { it.hasAttribute(Attributes.resistanceShiftAmount) }
                    ?.let { a.fitModule(it, 5).setAdaptationCycles(1) }
                a.addDroneGroup(data.droneTypes.first(), 3).setActive(false)
                a.addCargoItem(data.chargeTypes.first(), 100)
                a.fitImplant(data.implantTypes.first()).setEnabled(false)
                a.fitBooster(data.boosterTypes.first { it.sideEffects.isNotEmpty() }).apply {
                    setSideEffectActive(type.sideEffects.first(), true)
                }
                a.addEnvironment(data.environmentTypes.first())
                // Takes the first module type for which addModuleEffect returns something other
                // than null, and throws if there is none.
                data.moduleTypes.firstNotNullOf { a.addModuleEffect(it) }
                a.addDroneEffect(data.droneTypes.first(), 2)
                // Four incoming damage effects (a flat amount, a charge, a drone and fit B),
                // matching the count asserted after loading.
                a.addDamageEffect(DamageType.EM, 100.0)
                a.addDamageEffect(2, data.chargeTypes.first())
                a.addDamageEffect(3, data.droneTypes.first())
                a.addDamageEffect(2, b, 1).setEnabled(false)
                a.addCommandEffect(b)
                a.addHostileEffect(b).setEnabled(false)
                a.addFriendlyEffect(b)
            }
        }
        val stored = storedFits()
        // The first stored fit is expected to be A, the fit with every part.
        with(stored[0]) {
            for (part in listOf(highSlotRack, droneGroups, cargoItems, implants, boosters, environments, moduleEffects,
                droneEffects, commandEffects, hostileEffects, friendlyEffects)) {
                assertTrue(part.isNotEmpty())
            }
            assertEquals(4, incomingDamageEffects.size)
        }
        // Loads every fit from the file and stores it back unchanged. The final equality shows
        // that loading and storing together lose nothing.
        session {
            for (handle in handles) storeFit(engineFitOf(handle))
        }
        assertEquals(stored, storedFits())
    }

    @Test
    fun unknownItemIsSkipped() = runBlocking {
        val module = eveData.moduleTypes.first()
        // The first entry has an item id the data has no type for; the second is a real module.
        val rack = listOf(StoredFit.StoredModule(999_999, state = Module.State.ONLINE), StoredFit.StoredModule(module.itemId, state = Module.State.ONLINE))
        // Written straight to the file before any session, so loading it is what the test
        // exercises.
        FittingRepository.create(file).addFit("X", emptyList(), StoredFit(eveData.shipTypes.first().itemId, highSlotRack = rack))
        // Only the known module survives the load. The unknown entry is dropped and the load does
        // not fail.
        val modules = session { engineFitOf(handles.single()).modules.all.map { it.type } }
        assertEquals(listOf(module), modules)
    }

    @Test
    fun backupAfterGoodLoadAndCorruptFileFailsInTests() = runBlocking {
        // With isRunningTest off, a successful load leaves a backup copy beside the file.
        session(isRunningTest = false) {}
        assertTrue(File(tmp.root, "fits.dat.backup").exists())
        file.writeText("not a fits file")
        // Under the default isRunningTest, loading the corrupt file throws out of session.
        assertTrue(runCatching { session {} }.isFailure)
    }

    companion object {
        /**
         * Loaded once and shared by every test in the class.
         */
        val eveData = EveData.load()
    }
}
