/*
 * Turns stored fits into fitting-engine fits, saves them back after edits, and keeps the list of
 * fit handles the UI observes. A stored fit is loaded in two passes. loadSelfEffects builds the
 * ship and everything fitted to it. loadEffectsFromDependencyFits then links the command, hostile,
 * friendly and fit-sourced damage effects to other fits that are already loaded. FitsContext finds
 * every fit reachable through those effects, loads them under a mutex, and records which handle
 * owns each engine fit, so toStoredFit can turn fit references back into ids when saving.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.FittingRepository
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.ui.fiteditor.mutatedWith
import ixlavik.utils.copyName
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The cast throws ClassCastException for any FitHandle that is not a FitHandleImpl, so every
 * handle passed into FitsContext must come from it.
 */
private inline val FitHandle.impl: FitHandleImpl
    get() = this as FitHandleImpl

/**
 * Looks an item up by id. An unknown id is logged to stderr and gives null, so the caller skips
 * that one item instead of failing the whole fit. itemTypeName appears only in the message.
 */
private inline fun <T : EveItemType> obtainItemType(
    itemTypeId: Int,
    itemTypeName: String,
    itemById: (Int) -> T?
): T? {
    val itemType = itemById(itemTypeId)
    if (itemType == null) {
        System.err.println("Unknown $itemTypeName type id: $itemTypeId")
        return null
    }
    return itemType
}

/**
 * Builds a new engine fit from this stored fit's own contents inside a single modify call. It
 * returns null only when the ship type is unknown. Effects that come from other fits are left to
 * loadEffectsFromDependencyFits, because those fits may not exist yet.
 */
private suspend fun StoredFit.loadSelfEffects(fittingEngine: FittingEngine): Fit? {
    // The handle is null when the fit has no skill set id or no set has that id. It is still
    // passed to engineSkillSetOf.
    val skillSetHandle = skillSetId?.let { IxlavikContext.skillSets.handleByIdOrNull(it) }
    val skillSet = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
    // Makes the static data the receiver, so the local helpers below reach its lookups as
    // this@with.
    return with(fittingEngine.eveData) {
        fittingEngine.modify {
            fun Fit.setTacticalMode(storedTacticalMode: StoredFit.StoredTacticalMode) {
                val tacticalModeType = obtainItemType(
                    storedTacticalMode.itemId,
                    "tactical mode",
                    this@with::tacticalModeTypeOrNull
                ) ?: return

                setTacticalMode(tacticalModeType)
            }

            fun Fit.setSubsystems(subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>) {
                for (kind in SubsystemType.Kind.values()) {
                    val storedSubsystem = subsystems[kind]
                    // An unknown subsystem id is skipped; the kinds after it are still set.
                    val subsystemType = obtainItemType(
                        storedSubsystem.itemId,
                        "subsystem",
                        this@with::subsystemTypeOrNull
                    ) ?: continue

                    setSubsystem(subsystemType)
                }
            }

            // Returns the type unchanged when nothing was stored. Otherwise it resolves each
            // stored attribute id to its Attribute and applies the saved values through mutated.
            // If an attribute id repeats, associate keeps the last value.
            fun <T : EveItemType> T.mutatedWith(
                mutation: StoredFit.StoredMutation?,
                mutated: T.(Mutaplasmid, Map<Attribute<*>, Double>) -> T
            ): T {
                if (mutation == null) return this

                val mutaplasmid = this@with.mutaplasmid(mutation.mutaplasmidId)
                val valueByAttribute = mutation.attributeIdsAndValues.associate { (attrId, value) ->
                    this@with.attributes[attrId] to value
                }
                return this.mutated(mutaplasmid, valueByAttribute)
            }

            fun StoredFit.StoredModule.moduleType(): ModuleType? {
                val baseType = obtainItemType(itemId, "module", this@with::moduleTypeOrNull) ?: return null
                return baseType.mutatedWith(mutation, ModuleType::mutatedWith)
            }

            // An unknown charge id is logged, and the module is still set up without a charge.
            // Enabled flag and state are applied before the charge, and the extra attributes come
            // last.
            fun Module.configureFrom(module: StoredFit.StoredModule) {
                val chargeType = module.chargeId?.let { chargeId ->
                    val type = this@with.chargeTypeOrNull(chargeId)
                    if (type == null) {
                        System.err.println("Unknown charge type id: $chargeId")
                    }
                    type
                }
                setEnabled(module.enabled)
                setState(module.state)

                if (chargeType != null) setCharge(chargeType)

                var extraAttributes = module.extraAttributes
                // A non-null spoolupCycles means the module supports spool-up. If nothing was
                // saved for it, the module gets MAX. The adaptation block below does the same for
                // adaptation cycles.
                if (spoolupCycles != null) {
                    if (extraAttributes.none { it is SpoolupCyclesExtraAttribute }) {
                        extraAttributes = extraAttributes + SpoolupCyclesExtraAttribute.MAX
                    }
                }

                if (adaptationCycles != null) {
                    if (extraAttributes.none { it is AdaptationCyclesExtraAttribute }) {
                        extraAttributes = extraAttributes + AdaptationCyclesExtraAttribute.MAX
                    }
                }

                // Each extra attribute gets the modification scope as well as the module, because
                // applying it is itself an engine edit.
                for (extraAttribute in extraAttributes) {
                    extraAttribute.applyTo(this@modify, this)
                }
            }

            // The index from withIndex is the slot number, so empty or unknown entries leave a gap
            // without shifting later modules. For example, [A, null, B] fits A in slot 0 and B in
            // slot 2.
            fun Fit.addRack(modules: List<StoredFit.StoredModule?>) {
                for (storedModule in modules.withIndex()) {
                    val module = storedModule.value ?: continue
                    val moduleType = module.moduleType() ?: continue
                    fitModule(moduleType, storedModule.index).configureFrom(module)
                }
            }

            fun StoredFit.StoredDroneGroup.droneType(): DroneType? {
                val baseType = obtainItemType(itemId, "drone", this@with::droneTypeOrNull) ?: return null
                return baseType.mutatedWith(mutation, DroneType::mutatedWith)
            }

            fun Fit.addDroneGroup(droneGroup: StoredFit.StoredDroneGroup) {
                val droneType = droneGroup.droneType() ?: return
                addDroneGroup(droneType, droneGroup.size).setActive(droneGroup.active)
            }

            fun Fit.addCargoItem(cargoItem: StoredFit.StoredCargoItem) {
                val itemType = obtainItemType(cargoItem.itemId, "cargo item", this@with::cargoItemTypeOrNull)
                    ?: return

                addCargoItem(itemType, cargoItem.amount)
            }

            fun Fit.addImplant(implant: StoredFit.StoredImplant) {
                val implantType = obtainItemType(implant.itemId, "implant", this@with.implantTypes::getOrNull)
                    ?: return

                fitImplant(implantType).setEnabled(implant.enabled)
            }

            fun Fit.addBooster(booster: StoredFit.StoredBooster) {
                val boosterType = obtainItemType(booster.itemId, "booster", this@with::boosterTypeOrNull)
                    ?: return

                fitBooster(boosterType).also {
                    it.setEnabled(booster.enabled)

                    // A side effect is made active only when its penalized attribute id appears in
                    // the stored list. Every other side effect is set inactive.
                    for (sideEffect in it.type.sideEffects) {
                        val active = booster.activeSideEffectPenalizedAttributeIds
                            .contains(sideEffect.penalizedAttribute.id)
                        it.setSideEffectActive(sideEffect, active)
                    }
                }
            }

            fun Fit.addEnvironment(environment: StoredFit.StoredEnvironment) {
                val envType = obtainItemType(environment.itemId, "environment", this@with::environmentTypeOrNull)
                    ?: return

                addEnvironment(envType).setEnabled(environment.enabled)
            }

            // addModuleEffect can return null. In that case the stored module settings are not
            // applied.
            fun Fit.addModuleEffect(module: StoredFit.StoredModule) {
                val moduleType = module.moduleType() ?: return
                val effect = addModuleEffect(moduleType)
                effect?.let { it.module.configureFrom(module) }
            }

            fun Fit.addDroneEffect(droneGroup: StoredFit.StoredDroneGroup) {
                val droneType = droneGroup.droneType() ?: return
                val droneEffect = addDroneEffect(droneType, droneGroup.size)
                droneEffect.droneGroup.setActive(droneGroup.active)
            }

            // Handles only damage that does not come from another fit. A StoredDamageEffect.Fit
            // entry is skipped here and is linked later, once every fit in the group exists.
            fun Fit.addNonFitIncomingDamageEffect(effect: StoredFit.StoredDamageEffect) {
                when (effect) {
                    is StoredFit.StoredDamageEffect.PureDamage -> addDamageEffect(effect.damageType, effect.damage)

                    is StoredFit.StoredDamageEffect.Ammo -> {
                        val chargeType = obtainItemType(
                            effect.chargeItemId,
                            "charge",
                            this@with::chargeTypeOrNull
                        ) ?: return

                        addDamageEffect(effect.amount, chargeType)
                    }

                    is StoredFit.StoredDamageEffect.DroneGroup -> {
                        val droneType = obtainItemType(
                            effect.droneItemId,
                            "drone",
                            this@with::droneTypeOrNull
                        ) ?: return

                        addDamageEffect(effect.amount, droneType)
                    }

                    is StoredFit.StoredDamageEffect.Fit -> {
                        // Fit type, loaded later.
                    }
                }
            }

            // An unknown ship makes the whole modify block return null. The init block drops
            // records with unknown ship types, which is why load expects a non-null result.
            val shipType = obtainItemType(shipTypeId, "ship", this@with::shipTypeOrNull)
                ?: return@modify null
            val fit = newFit(shipType, skillSet)

            // The pilot security status is only set when the ship has one. A missing stored value
            // becomes 0.0.
            if (fit.ship.pilotSecurityStatus != null) {
                fit.ship.setPilotSecurityStatus(
                    this@modify,
                    securityStatus?.toDouble() ?: 0.0
                )
            }

            fit.isFlagship = isFlagship

            // A tactical mode or subsystems are applied only when the ship type supports them. Any
            // stored value is ignored otherwise.
            if (shipType.hasTacticalModes && tacticalMode != null) {
                fit.setTacticalMode(tacticalMode!!)
            }
            if (shipType.usesSubsystems && subsystems != null) {
                fit.setSubsystems(subsystems!!)
            }

            // The four racks are loaded in this order, each keeping its own slot indexes.
            fit.addRack(highSlotRack)
            fit.addRack(medSlotRack)
            fit.addRack(lowSlotRack)
            fit.addRack(rigs)

            for (droneGroup in droneGroups) {
                fit.addDroneGroup(droneGroup)
            }

            for (cargoItem in cargoItems) {
                fit.addCargoItem(cargoItem)
            }

            for (implant in implants) {
                fit.addImplant(implant)
            }

            for (booster in boosters) {
                fit.addBooster(booster)
            }

            for (environment in environments) {
                fit.addEnvironment(environment)
            }

            for (module in moduleEffects) {
                fit.addModuleEffect(module)
            }

            for (droneGroup in droneEffects) {
                fit.addDroneEffect(droneGroup)
            }

            for (effect in incomingDamageEffects) {
                fit.addNonFitIncomingDamageEffect(effect)
            }

            fit
        }
    }
}

/**
 * Second loading pass. It runs only after every fit in fitById has been created, so effects can
 * point at each other in either direction. Effects whose source fit id is not in fitById are
 * skipped.
 */
private suspend fun StoredFit.loadEffectsFromDependencyFits(
    fit: Fit,
    fittingEngine: FittingEngine,
    fitById: Map<Int, Fit>
) {
    // Returns early so that no engine modification is opened when there is nothing to link.
    if (commandEffects.isEmpty() &&
        hostileEffects.isEmpty() &&
        friendlyEffects.isEmpty() &&
        incomingDamageEffects.isEmpty()
    ) return

    fittingEngine.modify {
        for (storedCommandEffect in commandEffects) {
            val commandingFit = fitById[storedCommandEffect.fitId] ?: continue

            val commandEffect = fit.addCommandEffect(commandingFit)
            commandEffect.setEnabled(storedCommandEffect.enabled)
        }

        for (storedHostileEffect in hostileEffects) {
            val hostileFit = fitById[storedHostileEffect.fitId] ?: continue

            val hostileEffect = fit.addHostileEffect(hostileFit)
            hostileEffect.setEnabled(storedHostileEffect.enabled)
        }

        for (storedFriendlyEffect in friendlyEffects) {
            val friendlyFit = fitById[storedFriendlyEffect.fitId] ?: continue

            val friendlyEffect = fit.addFriendlyEffect(friendlyFit)
            friendlyEffect.setEnabled(storedFriendlyEffect.enabled)
        }

        // The index is the entry's position in the full stored list, counting non-fit entries too.
        // For [PureDamage, Fit], the fit damage is added with index 1.
        for ((index, storedIncomingDamageEffect) in incomingDamageEffects.withIndex()) {
            if (storedIncomingDamageEffect is StoredFit.StoredDamageEffect.Fit) {
                val damagingFit = fitById[storedIncomingDamageEffect.sourceFitId] ?: continue

                val damageEffect = fit.addDamageEffect(storedIncomingDamageEffect.amount, damagingFit, index)
                damageEffect.setEnabled(storedIncomingDamageEffect.enabled)
            }
        }
    }
}

// Kept in the fit's extras under the "flagship" key
var Fit.isFlagship: Boolean
    get() = extras["flagship"] == true
    /**
     * Only code in this file can set the flag: loading, and setFlagship.
     */
    private set(value) {
        // The flag lives in the fit's extras map. The getter treats any value other than true,
        // including a missing key, as false.
        extras["flagship"] = value
    }

/**
 * Needs a ModificationScope receiver, so the flag can only be changed inside an engine modify
 * call.
 */
fun FittingEngine.ModificationScope.setFlagship(fit: Fit, isFlagship: Boolean) {
    fit.isFlagship = isFlagship
}

/**
 * The inverse of the loaders above; effects from fits without an id are left out.
 */
private fun Fit.toStoredFit(skillSetId: Int?, fitIdOf: (Fit) -> Int?): StoredFit {
    // Saves the mutaplasmid id and, for each attribute in its ranges, the attribute id with its
    // current value. The loader maps these values back through attributes.
    fun EveItemType.storedMutation() = mutation?.let { mutation ->
        StoredFit.StoredMutation(
            mutation.mutaplasmid.id,
            mutation.mutaplasmid.attributeRanges.keys.map { it.id to attributeValue(it) },
        )
    }

    // A spool-up or adaptation value is saved only when the module has one. The loader fills in
    // MAX when it is missing.
    fun Module.stored() = StoredFit.StoredModule(
        itemId = type.itemId,
        mutation = type.storedMutation(),
        chargeId = loadedCharge?.type?.itemId,
        enabled = enabled,
        state = state,
        extraAttributes = listOfNotNull(
            spoolupCycles?.let(::SpoolupCyclesExtraAttribute),
            adaptationCycles?.let(::AdaptationCyclesExtraAttribute),
        ),
    )

    fun DroneGroup.stored() = StoredFit.StoredDroneGroup(type.itemId, type.storedMutation(), size, active)

    // Trailing empty slots are dropped, but gaps inside the rack stay null so slot indexes
    // survive. For example, [A, null, B, null, null] is saved as [A, null, B].
    fun List<Module?>.stored() = map { it?.stored() }.dropLastWhile { it == null }

    // An effect is dropped when fitIdOf gives no id for its source fit, for example a temporary
    // fit.
    fun <E : RemoteEffect> List<E>.stored(source: (E) -> Fit) =
        mapNotNull { effect -> fitIdOf(source(effect))?.let { StoredFit.StoredRemoteEffect(it, effect.enabled) } }

    // The skill set id comes from the caller rather than the engine fit, so the saved choice is
    // kept even when the fit uses the default set.
    return StoredFit(
        shipTypeId = ship.type.itemId,
        skillSetId = skillSetId,
        securityStatus = ship.pilotSecurityStatus?.value,
        isFlagship = isFlagship,
        tacticalMode = tacticalMode?.let { StoredFit.StoredTacticalMode(it.type.itemId) },
        subsystems = subsystemByKind?.let { subsystems -> ValueByEnum(subsystems.values.map { StoredFit.StoredSubsystem(it.type.itemId) }) },
        highSlotRack = modules.high.stored(),
        medSlotRack = modules.medium.stored(),
        lowSlotRack = modules.low.stored(),
        rigs = modules.rigs.stored(),
        droneGroups = drones.all.map { it.stored() },
        cargoItems = cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        implants = implants.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
        boosters = boosters.map { booster ->
            val active = booster.type.sideEffects.filter { booster.isSideEffectActive(it) }
            // Active side effects are saved as their penalized attribute ids, the same key that
            // addBooster checks on load.
            StoredFit.StoredBooster(booster.type.itemId, booster.enabled, active.map { it.penalizedAttribute.id })
        },
        environments = environments.map { StoredFit.StoredEnvironment(it.type.itemId, it.enabled) },
        moduleEffects = moduleEffects.map { it.module.stored() },
        droneEffects = droneEffects.map { it.droneGroup.stored() },
        incomingDamageEffects = incomingDamage.effects.mapNotNull {
            // Damage from a fit with no id gives null and is left out by mapNotNull.
            when (it) {
                is DamageEffect.Pure -> StoredDamageEffect.PureDamage(it.damageType, it.damage)
                is DamageEffect.Ammo -> StoredDamageEffect.Ammo(it.chargeType.itemId, it.amount)
                is DamageEffect.Drone -> StoredDamageEffect.DroneGroup(it.droneType.itemId, it.amount)
                is DamageEffect.FromFit -> fitIdOf(it.source)?.let { id -> StoredDamageEffect.Fit(id, it.amount, it.enabled) }
            }
        },
        commandEffects = commandEffects.stored { it.source },
        hostileEffects = hostileEffects.stored { it.source },
        friendlyEffects = friendlyEffects.stored { it.source },
    )
}

/**
 * The user's fits. Each fit is loaded into the engine when first asked for, together with the fits it has effects
 * from, and saved after every change.
 */
class FitsContext(
    private val repository: FittingRepository,
    private val fittingEngine: FittingEngine,
    private val changeListener: ChangeListener,
) {
    /**
     * Notifications sent when the fit list changes. onFitsDeleted is also called for temporary
     * handles when withTemporaryFit ends.
     */
    interface ChangeListener {
        fun onFitAdded(fitHandle: FitHandle)

        fun onFitNameChanged(fitHandle: FitHandle)

        fun onFitTagsChanged(fitHandle: FitHandle)

        /**
         * [affectedFits] are the remaining fits that had effects from the deleted ones.
         */
        suspend fun onFitsDeleted(deletedFitHandles: Collection<FitHandle>, affectedFits: Collection<Fit>)
    }

    /**
     * Snapshot-state list of the shown fits, in repository order, then in the order they were
     * added.
     */
    private val handleList = mutableStateListOf<FitHandleImpl>()
    /**
     * Maps each loaded engine fit to its handle. Entries are never removed, so deleted fits still
     * resolve in handleOf. Reads and writes synchronize on this map.
     */
    private val handleByFit = mutableMapOf<Fit, FitHandleImpl>()
    /**
     * Handles created by handleOf for fits made inside withTemporaryFit. They are cleared when it
     * ends.
     */
    private val temporaryHandleByFit = mutableMapOf<Fit, FitHandleImpl>()
    /**
     * Non-null only while withTemporaryFit is running. handleOf requires it before it creates a
     * temporary handle.
     */
    private var temporaryShipType: ShipType? = null
    /**
     * Serializes loading and deleting, so a fit is never loaded twice or loaded while its
     * dependencies are being removed.
     */
    private val mutex = Mutex()

    init {
        // Records whose ship type is unknown are logged and given no handle. They stay in the
        // repository but are never loaded.
        for ((id, name, tags, fit) in repository.fits) {
            if (fittingEngine.eveData.shipTypeOrNull(fit.shipTypeId) == null) {
                System.err.println("Unknown ship type id: ${fit.shipTypeId}; fit \"$name\" is not shown")
            } else {
                handleList += FitHandleImpl(id, name, tags, fit)
            }
        }
    }

    /**
     * Snapshot state.
     */
    val handles: List<FitHandle> get() = handleList

    /**
     * Changes whenever a fit is added, deleted, renamed or retagged; snapshot state.
     */
    var handlesKey by mutableIntStateOf(0)
        private set

    /**
     * Linear search over the shown handles. Deleted fits are not found.
     */
    fun handleByIdOrNull(fitId: Int): FitHandle? = handleList.firstOrNull { it.fitId == fitId }

    /**
     * The handle of a loaded (or deleted) fit, or, inside [withTemporaryFit], a handle that is dropped at its end.
     */
    fun handleOf(fit: Fit): FitHandle = synchronized(handleByFit) {
        // Stored handles are checked first. Otherwise a temporary handle with id 0, an empty name
        // and an empty stored fit of the temporary ship type is created once per fit. Outside
        // withTemporaryFit, requireNotNull throws IllegalArgumentException.
        handleByFit[fit] ?: temporaryHandleByFit.getOrPut(fit) {
            val shipType = requireNotNull(temporaryShipType) { "$fit is not a stored fit" }
            FitHandleImpl(0, "", emptyList(), StoredFit(shipType.itemId)).also { it.fit = fit }
        }
    }

    /**
     * Runs [block] with the engine to make and use fits of [shipType] that are never stored.
     */
    suspend fun <T> withTemporaryFit(shipType: ShipType, block: suspend FittingEngine.() -> T): T {
        temporaryShipType = shipType
        try {
            return fittingEngine.block()
        } finally {
            // Runs even when block throws. The temporary handles are cleared under the lock and
            // then reported as deleted, with no affected fits.
            val handles = synchronized(handleByFit) {
                temporaryShipType = null
                temporaryHandleByFit.values.toList().also { temporaryHandleByFit.clear() }
            }
            changeListener.onFitsDeleted(handles, emptyList())
        }
    }

    /**
     * The engine fit of the handle, loading it if needed.
     */
    suspend fun engineFitOf(handle: FitHandle): Fit = mutex.withLock {
        // Loading happens under the mutex, so two callers asking for the same unloaded fit get one
        // engine fit.
        handle.impl.fit ?: load(handle.impl)
    }

    private suspend fun load(handle: FitHandleImpl): Fit {
        // Depth-first walk over the fit and every fit it draws effects from. A branch stops at
        // unknown ids, fits already loaded, and fits already queued, which also ends cycles. If A
        // has a command effect from B and B a hostile effect from A, collect(A) queues A then B,
        // and the second visit to A returns.
        val toLoad = LinkedHashSet<FitHandleImpl>()
        fun collect(fitId: Int) {
            val impl = handleByIdOrNull(fitId)?.impl
            if ((impl == null) || (impl.fit != null) || !toLoad.add(impl)) return
            with(impl.storedFit) {
                (commandEffects + hostileEffects + friendlyEffects).forEach { collect(it.fitId) }
                incomingDamageEffects.filterIsInstance<StoredDamageEffect.Fit>().forEach { collect(it.sourceFitId) }
            }
        }
        collect(handle.fitId)
        // Every queued fit is created before any effect is linked, so fits in a cycle can refer to
        // each other.
        for (impl in toLoad) {
            val fit = impl.storedFit.loadSelfEffects(fittingEngine)!!
            synchronized(handleByFit) { handleByFit[fit] = impl }
            impl.fit = fit
        }
        // Includes every loaded fit, not only the new ones, so effects from fits loaded earlier
        // are linked too.
        val fitById = handleList.mapNotNull { impl -> impl.fit?.let { impl.fitId to it } }.toMap()
        for (impl in toLoad) {
            impl.storedFit.loadEffectsFromDependencyFits(impl.fit!!, fittingEngine, fitById)
        }
        // The requested handle was queued first by collect, so its fit is set by now, provided the
        // handle is still in handleList.
        return handle.fit!!
    }

    private fun save(handle: FitHandleImpl) {
        repository.updateFit(FittingRepository.FitRecord(handle.fitId, handle.name, handle.tags, handle.storedFit))
    }

    /**
     * Edits [fit] with the engine and saves it.
     */
    suspend fun <T> modify(fit: Fit, block: FittingEngine.ModificationScope.() -> T): T =
        fittingEngine.modify(block).also { storeFit(fit) }

    /**
     * Saves the fit as it is now; to be called after every edit. Temporary and deleted fits are not saved.
     */
    fun storeFit(fit: Fit) {
        // Returns without saving when the fit has no stored handle (temporary fits) or its handle
        // is no longer in handleList (deleted fits).
        val handle = synchronized(handleByFit) { handleByFit[fit] }?.takeIf { it in handleList } ?: return
        // Keeps the previous skill set id, and turns each referenced fit back into its id through
        // handleByFit.
        handle.storedFit = fit.toStoredFit(handle.storedFit.skillSetId) { synchronized(handleByFit) { handleByFit[it]?.fitId } }
        save(handle)
    }

    /**
     * Gives the loaded fits their [skillSets] again, after one of them or the default changed.
     */
    suspend fun applySkillSets(skillSets: SkillSetsContext) {
        // Pairs each loaded fit with its own skill set handle, which is null when the id is
        // missing or unknown. All fits are updated in one modify call, and none is opened when no
        // fit is loaded.
        val fits = handleList.mapNotNull { handle -> handle.fit?.let { it to skillSets.handleByIdOrNull(handle.storedFit.skillSetId) } }
        if (fits.isNotEmpty()) fittingEngine.modify { fits.forEach { (fit, own) -> fit.setSkillSet(skillSets.engineSkillSetOf(own)) } }
    }

    /**
     * Adds a fit; `StoredFit(shipType.itemId)` makes a new empty fit of that ship.
     */
    fun addFit(name: String, storedFit: StoredFit, tags: List<String> = emptyList()): FitHandle {
        // The repository assigns the id. The new handle stays unloaded until engineFitOf asks for
        // it.
        val record = repository.addFit(name, tags, storedFit)
        val handle = FitHandleImpl(record.id, name, tags, storedFit)
        handleList += handle
        handlesKey++
        changeListener.onFitAdded(handle)
        return handle
    }

    /**
     * The copy gets a name picked by copyName from the existing names, and the source's stored fit
     * and tags. The source's unsaved engine state is not read.
     */
    fun duplicateFit(handle: FitHandle): FitHandle =
        addFit(copyName(handle.name, handleList.asSequence().map { it.name }), handle.impl.storedFit, handle.tags)

    fun setName(handle: FitHandle, name: String) {
        handle.impl.name = name
        save(handle.impl)
        handlesKey++
        changeListener.onFitNameChanged(handle)
    }

    fun setTags(handle: FitHandle, tags: List<String>) {
        // Duplicate tags are removed, keeping the first occurrence of each.
        handle.impl.tags = tags.distinct()
        save(handle.impl)
        handlesKey++
        changeListener.onFitTagsChanged(handle)
    }

    /**
     * Only loaded fits are removed from the engine. remove returns the fits that were affected,
     * and after removing duplicates and the deleted fits themselves, those are saved again from
     * their current engine state. The listener is called after the mutex is released.
     */
    suspend fun deleteFits(handles: Collection<FitHandle>) {
        val deleted = handles.map { it.impl }
        val affected = mutex.withLock {
            val fits = deleted.mapNotNull { it.fit }
            val affected = fittingEngine.modify { fits.flatMap { remove(it) } }.distinct() - fits.toSet()
            repository.deleteFits(deleted.map { it.fitId })
            handleList.removeAll(deleted)
            handlesKey++
            affected.onEach(::storeFit)
        }
        changeListener.onFitsDeleted(deleted, affected)
    }
}
