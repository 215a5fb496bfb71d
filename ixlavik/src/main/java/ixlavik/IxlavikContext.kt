/*
 * Holds the program's shared services behind a single private `Fields` holder that `initialize`
 * fills in one assignment, after awaiting `EveData` and then building the `FittingEngine`, the
 * stored fits, the contexts, the search index and the tournament context. Every public accessor
 * goes through the `fields` getter, so any use before `initialize` finishes, or after `close`,
 * throws. `settings` must be assigned before `initialize`, which reads it last.
 * `fitsChangeListener` keeps the fit search index and the saved fit-editor states in step with fit
 * additions, renames, tag changes and deletions. `warmup` needs an initialized context and the AWT
 * event dispatch thread.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density

import eve.data.EveData

import java.awt.EventQueue
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.DateFormat
import java.util.concurrent.CancellationException

import javax.swing.JOptionPane

import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.storage.FittingRepository
import ixlavik.tournaments.TournamentContext
import ixlavik.ui.EveAutoSuggest
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.FitEditorFitSavedState
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.market.MiniMarketTree
import ixlavik.utils.AutoSuggest

object IxlavikContext {
    /**
     * Stays null until `initialize` completes and is reset to null by `close`; it is assigned in
     * one step, so a partly built set of services is never reachable.
     */
    private var _fields: Fields? = null
    /**
     * Must be set before `initialize` is called, because `initialize` reads
     * `settings.defaultSkillSetId` at its end.
     */
    lateinit var settings: IxlavikSettings

    /**
     * The market prices of EVE items. It starts null and is set once the background price computation launched by
     * [initialize] completes. It is backed by snapshot state, so readers are recomposed when it's set.
     */
    var eveItemPrices: EveItemPrices? by mutableStateOf(null)

    /**
     * Passed into `FitsContext`; each callback resolves `fitSearch` and the saved-state map
     * through the `fields` getter at call time, so it reaches whichever `Fields` instance is
     * current.
     */
    private val fitsChangeListener = object : FitsContext.ChangeListener {
        override fun onFitAdded(fitHandle: FitHandle) {
            fitSearch.add(fitHandle)
        }

        override fun onFitNameChanged(fitHandle: FitHandle) {
            fitSearch.onNameChanged(fitHandle)
        }

        override fun onFitTagsChanged(fitHandle: FitHandle) {
            fitSearch.onTagsChanged(fitHandle)
        }

        // Deleted handles leave the search index and lose their saved editor state. Only remaining
        // fits that already have a saved state are notified; no new state is created for them.
        // Tournaments are told last.
        override suspend fun onFitsDeleted(deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>) {
            for (fitHandle in deletedFitHandles) {
                fitSearch.remove(fitHandle)
                fitEditorSavedFitStateByFitHandle.remove(fitHandle)
            }
            for (fit in affectedFits) {
                val state = fitEditorSavedFitStateByFitHandle[fits.handleOf(fit)]
                state?.onFitEditedExternally()
            }
            tournaments.onFitsDeleted(deletedFitHandles)
        }
    }

    /**
     * Created when the object is first touched, but its lambda calls `queryFits`, which needs
     * `fields`, so suggestions only work after `initialize`.
     */
    val fitsAutoSuggest = AutoSuggest { text -> queryFits(text) }

    /**
     * Throws `IllegalStateException` with this message while `_fields` is null; every accessor
     * below re-reads `_fields` through here on each access.
     */
    private val fields get() = checkNotNull(_fields) { "IxlavikContext has not been initialized" }
    val eveData get() = fields.eveData
    private val fittingEngine get() = fields.fittingEngine
    private val fittingRepository get() = fields.fittingRepository
    val fits get() = fields.fitsContext
    val skillSets get() = fields.skillContext
    val tournaments get() = fields.tournamentContext
    val autoSuggest get() = fields.autoSuggest
    private val fitSearch get() = fields.fitSearch
    private val fitEditorSavedFitStateByFitHandle get() = fields.fitEditorSavedFitStateByFitHandle

    suspend fun initialize(
        fitsFile: File = File(USER_FILES_DIR, "fits.dat"),
        tournamentsDirectory: File = File(USER_FILES_DIR, "tournaments"),
        eveDataDeferred: Deferred<EveData>,
        isRunningTest: Boolean = false,
        onProgress: (message: String) -> Unit,
    ) {
        // Shows the loading message only when the data is not ready yet; if it has already
        // completed, no message is shown.
        if (!eveDataDeferred.isCompleted) {
            onProgress("Loading EVE data")
        }
        val eveData = eveDataDeferred.await()

        // Launch a background task to build the EVE item prices table, for use throughout the app
        GlobalScope.launch(Dispatchers.Default) {
            eveItemPrices = buildEveItemPrices(eveData.itemTypes)
        }

        onProgress("Creating fitting engine")
        // The engine's skill-set lambda always returns the built-in default captured here; the
        // user's chosen default is applied afterwards through `skillSets`.
        val (fittingEngine, creatingFittingEngineDuration) = measureTimedValue {
            val defaultSkillSet = BuiltInSkillSets.default
            FittingEngine(
                eveData,
                { defaultSkillSet },
                fittingRestrictionsEnforcementMode = FittingEngine.FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY
            )
        }
        println("Creating fitting engine took ${creatingFittingEngineDuration.toString(DurationUnit.MILLISECONDS, 0)}")

        onProgress("Loading stored fits")
        val (fittingRepository, loadingFitsDuration) = measureTimedValue {
            // Runs on the IO dispatcher because loading reads and copies files and may block on a
            // modal Swing dialog while recovering a corrupt file.
            withContext(Dispatchers.IO) {
                loadFittingRepository(fitsFile, isRunningTest)
            }
        }
        println("Loading stored fits took ${loadingFitsDuration.toString(DurationUnit.MILLISECONDS, 0)}")

        val fitsContext = FitsContext(fittingRepository, fittingEngine, fitsChangeListener)
        val skillContext = SkillSetsContext(fittingRepository, fittingEngine)

        onProgress("Indexing stored fits")
        // Indexes every handle that exists now; later changes reach the index through
        // `fitsChangeListener`.
        val (fitSearch, indexFitsDuration) = measureTimedValue {
            FitSearch(eveData).apply {
                for (fitHandle in fitsContext.handles) {
                    add(fitHandle)
                }
            }
        }
        println("Creating fit search took ${indexFitsDuration.toString(DurationUnit.MILLISECONDS, 0)}")

        // `mkdirs` is only tried when the directory is missing; if it fails, the `IOException`
        // ends `initialize` before `_fields` is set, leaving the context uninitialized.
        if (!tournamentsDirectory.isDirectory && !tournamentsDirectory.mkdirs()) {
            throw IOException("Unable to create directory $tournamentsDirectory")
        }
        val tournamentContext = TournamentContext(eveData, tournamentsDirectory)

        // Publishes all services at once; only from here on do `skillSets` and the other accessors
        // work.
        _fields = Fields(
            eveData,
            fittingEngine,
            fittingRepository,
            EveAutoSuggest(eveData),
            fitSearch,
            fitsContext,
            skillContext,
            tournamentContext
        )
        // `handleByIdOrNull` yields null when the stored id matches no skill set, and that null is
        // passed on unchanged.
        val defaultSkillSet = skillSets.handleByIdOrNull(settings.defaultSkillSetId)
        skillSets.setDefaultSkillSet(defaultSkillSet)
    }

    /**
     * Loads the repository, recovering from a corrupt file by recursion: each dialog choice
     * rewrites or deletes `file` and calls itself again. The tests path returns before any backup
     * or dialog. `backupRestored` marks a retry on a restored backup.
     */
    private fun loadFittingRepository(
        file: File,
        isRunningTest: Boolean = false,
        backupRestored: Boolean = false,
    ): FittingRepository {
        if (isRunningTest) {
            // Don't create backups or prompt the user in any way if running a test
            return FittingRepository.create(file)
        } else {
            // Try to load the repository from the fits file
            val repo = try {
                // Cancellation is rethrown so the coroutine can still be cancelled; any other
                // failure becomes null and triggers recovery.
                FittingRepository.create(file)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Failed to load the fits file for some reason; let the code below attempt to recover
                null
            }

            // Sits next to the fits file with ".backup" appended, e.g. fits.dat gives
            // fits.dat.backup.
            val backup = File(file.parentFile, file.name + ".backup")
            // A successful load overwrites the backup, so it always holds the last file that
            // loaded cleanly.
            if (repo != null) {
                // Loaded fits file successfully; make a backup in case it gets corrupted later, then just run with it
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
                return repo
            } else {
                // Preserve the corrupted fits file, unless it is the restored backup that failed too
                if (!backupRestored) Files.copy(
                    file.toPath(),
                    File(file.parentFile, file.name + ".corrupt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                // Example: fits.dat is corrupt and fits.dat.backup exists. fits.dat is copied to
                // fits.dat.corrupt and the user picks option 0, so the backup is copied over
                // fits.dat and loaded with `backupRestored` true. If that load fails too,
                // fits.dat.corrupt is not overwritten and still holds the first corrupt file.
                if (backup.exists()) {
                    // Offer to load the fits from the backup
                    val msg = """
                        The fits data file seems to be corrupt, but luckily you have a backup from ${
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM,
                                DateFormat.MEDIUM
                            ).format(backup.lastModified())
                        }.
                        Would you like to load the backup or start anew?
                           
                        (The corrupt file has been preserved; please send it to fits-support@mail.example for analysis)
                    """.trimIndent()
                    val options = arrayOf("Load fits from backup", "Start from scratch")
                    // Returns the index of the chosen option, or -1 (`CLOSED_OPTION`) when the
                    // dialog is closed. -1 reaches the `else` branch and ends the process.
                    val answer = JOptionPane.showOptionDialog(
                        null,
                        msg,
                        "Corrupt Fits File",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]
                    )
                    when (answer) {
                        0 -> {
                            Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            return loadFittingRepository(file, backupRestored = true)
                        }

                        1 -> {
                            // Removes the corrupt file and retries from scratch, with
                            // `backupRestored` reset to false.
                            file.delete()
                            return loadFittingRepository(file)
                        }

                        else -> exitProcess(1)
                    }
                } else {
                    // Corrupt fits file, no backup file; start over from scratch
                    val msg = """
                        The fits data file seems to be corrupt and there is no backup file.
                        We'll have to start from scratch.   
                    """.trimIndent()
                    val options = arrayOf("Start from scratch", "Quit Ixlavik")
                    // Here 0 starts from scratch. Choosing "Quit Ixlavik" (1) or closing the
                    // dialog (-1) ends the process with status 1.
                    val answer = JOptionPane.showOptionDialog(
                        null,
                        msg,
                        "Corrupt Fits File",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]
                    )
                    when (answer) {
                        0 -> {
                            file.delete()
                            return loadFittingRepository(file)
                        }

                        else -> exitProcess(1)
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    suspend fun warmup(density: Density) {
        // Throws `IllegalStateException` when called off the AWT event dispatch thread.
        check(EventQueue.isDispatchThread()) {
            "Warmup must be done on the main thread because ImageComposeScene can't be used concurrently with another composition"
        }
        // Render the fit editor, the fit stats and a mini market tree offscreen, with a temporary fit, a few times
        val duration = measureTimedValue {
            // Looks up the warmup items by exact name in the loaded data.
            val caracal = eveData.shipType("Caracal")
            val neut = eveData.moduleType("Small Energy Neutralizer I")
            val smallCapacitorBooster = eveData.moduleType("Small Capacitor Booster I")
            val capBoosterCharge = eveData.chargeType("Cap Booster 100")
            val damageControl = eveData.moduleType("Damage Control I")

            fits.withTemporaryFit(caracal) {
                // Three rounds, each building a fresh fit, rendering it once and then removing it.
                repeat(3) {
                    val fit = modify {
                        newFit(caracal).also { fit ->
                            fitModule(fit, neut, 0).setState(Module.State.ACTIVE)
                            // The charge is set before the booster is switched to `ACTIVE`.
                            val booster = fitModule(fit, smallCapacitorBooster, 0)
                            booster.setCharge(capBoosterCharge)
                            booster.setState(Module.State.ACTIVE)
                            fitModule(fit, damageControl, 0)
                        }
                    }

                    // Renders one 1000 by 1000 frame offscreen at the given density. The market
                    // tree gets a filter that accepts everything and two callbacks that do
                    // nothing.
                    renderComposeScene(1000, 1000, density) {
                        OffscreenApplicationUi {
                            FitEditor(fit)
                            FitStats(fit)
                            MiniMarketTree(
                                listOf(eveData.marketGroups.shipEquipment),
                                "Warmup",
                                { true },
                                { },
                                { }
                            )
                        }
                    }

                    // Removes this round's fit so the next round starts from a new one.
                    modify { remove(fit) }
                }
            }
        }
        // The timed block yields `Unit`, so only its `duration` is used.
        println("Warmup took ${duration.duration.toString(DurationUnit.MILLISECONDS, 0)}")
    }

    /**
     * Safe to call more than once: after the first call `_fields` is null, later calls do nothing,
     * and every accessor throws until `initialize` runs again.
     */
    fun close() {
        if (_fields != null) {
            fittingRepository.close()
            _fields = null
        }
    }

    /**
     * Reads `handlesKey` only for its side effect, so the query depends on the set of fit handles;
     * the value itself is discarded.
     */
    suspend fun queryFits(text: String): List<FitHandle> {
        // Read the handles key so that the query depends on the set of fit handles
        fits.handlesKey
        return fitSearch.query(text)
    }

    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorFitSavedState {
        // Locks the map while looking up the state, so the same handle always gets the same
        // `FitEditorFitSavedState`, created on first request.
        return synchronized(fitEditorSavedFitStateByFitHandle) {
            fitEditorSavedFitStateByFitHandle.getOrPut(fits.handleOf(fit)) { FitEditorFitSavedState() }
        }
    }

    /**
     * Groups everything `initialize` builds, so publishing and clearing happen in a single
     * assignment to `_fields`.
     */
    private class Fields(
        val eveData: EveData,
        val fittingEngine: FittingEngine,
        val fittingRepository: FittingRepository,
        val autoSuggest: EveAutoSuggest,
        val fitSearch: FitSearch,
        val fitsContext: FitsContext,
        val skillContext: SkillSetsContext,
        val tournamentContext: TournamentContext,
    ) {
        /**
         * Starts empty for each `Fields` instance and so is lost on `close`. Entries are added by
         * `fitEditorSavedFitStateFor` and removed when their fit is deleted.
         */
        val fitEditorSavedFitStateByFitHandle = mutableMapOf<FitHandle, FitEditorFitSavedState>()
    }
}
