/*
 * Owns every fit and is the only way to change them. modify runs one block at a time under a
 * coroutine mutex, inside a mutable Compose snapshot. Each ModificationScope operation marks the
 * fit it changes as dirty, through touch. Before the snapshot applies, recompute extends the dirty
 * set to every fit that depends on it and recomputes them with sources first. Projected modules
 * and drones live in hidden auxiliary fits whose lifetime follows their effect.
 */
package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot

import eve.data.Attribute
import eve.data.Attributes
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Skill levels by skill type id; skills not listed are at [defaultLevel]. */
class SkillSet(
    val levelBySkillId: Map<Int, Int> = emptyMap(),
    val defaultLevel: Int = 5,
) {
    /**
     * Any skill missing from the map is at the default level, which is 5 unless given.
     */
    fun levelOf(skillTypeId: Int): Int = levelBySkillId[skillTypeId] ?: defaultLevel
}

/** Holds the fits and computes their attributes. All changes go through [modify]. */
class FittingEngine(
    val eveData: EveData,
    internal val defaultSkillSet: () -> SkillSet,
    val fittingRestrictionsEnforcementMode: FittingRestrictionsEnforcementMode = FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY,
) {
    /**
     * Only one mode exists.
     */
    enum class FittingRestrictionsEnforcementMode {
        /** Illegal items are fitted and marked with an `illegalFittingReason`. */
        SET_ITEM_LEGALITY,
    }

    /**
     * The mutex serializes modify calls; dirty is shared between the block and recompute.
     */
    private val mutex = Mutex()
    internal val fits = mutableListOf<Fit>()
    private val dirty = mutableSetOf<Fit>()

    /** Every attribute an effect can change; only these are snapshot state. */
    internal val modifiableAttributes: Set<Attribute<*>> = eveData.itemTypes.flatMap { type ->
        type.effects.flatMap { effect -> effect.modifiers.map { it.modifiedAttribute } } +
            ((type as? BoosterType)?.sideEffects?.map { it.penalizedAttribute } ?: emptyList())
    }.toSet() + Attributes.pilotSecurityStatus + Attributes.armorResonances.values

    /** Runs [block] and then recomputes every fit it affected, all as one snapshot change. */
    suspend fun <R> modify(block: ModificationScope.() -> R): R = mutex.withLock {
        // dirty is cleared even if the block throws. withMutableSnapshot applies nothing when the
        // block throws.
        try {
            Snapshot.withMutableSnapshot {
                // The recompute runs inside the snapshot, so new values appear together with the
                // change.
                ModificationScope().block().also { recompute(dirty) }
            }
        } finally {
            dirty.clear()
        }
    }

    /**
     * Every fit whose items or damage feed into this fit; unlike projectingFits, it includes
     * command and damage sources.
     */
    private fun sourcesOf(fit: Fit): List<Fit> =
        fit.commandList.map { it.source } + fit.hostileList.map { it.source } + fit.friendlyList.map { it.source } +
            fit.damageEffectList.filterIsInstance<DamageEffect.FromFit>().map { it.source } +
            fit.moduleEffectList.map { it.module.fit } + fit.droneEffectList.map { it.droneGroup.fit }

    private fun recompute(changed: Set<Fit>) {
        // Removed fits are never recomputed.
        val affected = changed.filterTo(mutableSetOf()) { !it.removed }
        // Grows the set to every transitive dependent. For example, if A projects on B and B on C,
        // a change to A adds B and then C.
        do {
            val added = fits.filter { it !in affected && sourcesOf(it).any(affected::contains) }
            affected += added
        } while (added.isNotEmpty())
        // Sources first, so a fit reads its sources' final values
        val ordered = LinkedHashSet<Fit>()
        val visiting = mutableSetOf<Fit>()
        // A depth-first post-order puts sources first. visiting stops the recursion on cycles, and
        // in a cycle one fit computes before its source.
        fun visit(fit: Fit) {
            if (fit !in affected || fit in ordered || !visiting.add(fit)) return
            sourcesOf(fit).forEach(::visit)
            ordered += fit
        }
        affected.forEach(::visit)
        ordered.forEach { it.compute() }
    }

    inner class ModificationScope internal constructor() {
        /**
         * Every mutation goes through touch, so its fit gets recomputed.
         */
        private inline fun <T> Fit.touch(block: () -> T): T {
            dirty += this
            return block()
        }

        internal fun setBaseValue(item: EveItem<*>, attribute: Attribute<*>, value: Double) =
            item.fit.touch { item.baseOverrides[attribute] = value }

        private fun newFit(shipType: ShipType, skillSet: SkillSet?, auxiliary: Boolean): Fit =
            Fit(this@FittingEngine, shipType, skillSet).also { fit ->
                fits += fit
                // A new fit is marked dirty even though nothing changed, so it gets computed.
                fit.touch { }
                // Hidden holder fits get no default mode or subsystems.
                if (auxiliary) return@also
                // A ship with tactical modes starts in the defense mode, and one with subsystems
                // gets the first type of each kind.
                eveData.tacticalModeTypesOrNull(shipType)?.let { fit.setTacticalMode(it[TacticalModeType.Kind.DEFENSE]) }
                if (shipType.usesSubsystems) {
                    eveData.subsystemTypes(shipType).values.forEach { types -> types.firstOrNull()?.let { fit.setSubsystem(it) } }
                }
            }

        /** A new fit, with [skillSet] or, if null, the engine's default skill set. */
        fun newFit(shipType: ShipType, skillSet: SkillSet? = null): Fit = newFit(shipType, skillSet, false)

        /** Removes the fit and every effect it is the source of; returns the fits that lost such effects. */
        fun remove(fit: Fit): List<Fit> {
            // Also removes, recursively, the hidden fits that project on this fit, and withdraws
            // the applied effects this fit's items recorded.
            fit.removed = true
            fits.remove(fit)
            fits.filter { it.auxiliaryOf?.target == fit }.forEach { remove(it) }
            fit.lastSources.forEach { it.setApplied(fit, emptyList()) }
            // The non-short-circuit or makes all four lists get cleaned on each fit; the fits that
            // lost an effect are marked dirty.
            return fits.filter { other ->
                other.commandList.removeAll { it.source == fit } or other.hostileList.removeAll { it.source == fit } or
                    other.friendlyList.removeAll { it.source == fit } or
                    other.damageEffectList.removeAll { it is DamageEffect.FromFit && it.source == fit }
            }.onEach { it.touch { } }
        }

        /** Removes an item; a projected module's or drones' whole effect goes with it. */
        fun remove(item: EveItem<*>): Unit = with(item.fit) {
            // An item of a hidden holder fit takes its whole remote effect with it.
            auxiliaryOf?.let { return remove(it) }
            touch {
                when (item) {
                    is Module -> modules.list.remove(item)
                    is Charge -> item.module.loadedCharge = null
                    is DroneGroup -> drones.list.remove(item)
                    is Implant -> implantList.remove(item)
                    is Booster -> boosterList.remove(item)
                    is Environment -> environmentList.remove(item)
                    is CargoItem -> cargohold.list.remove(item)
                    else -> throw IllegalArgumentException("$item can't be removed")
                }
            }
        }

        /**
         * Removing a module or drone effect also removes its hidden holder fit.
         */
        fun remove(effect: RemoteEffect): Unit = with(effect.target) {
            touch {
                when (effect) {
                    is CommandEffect -> commandList.remove(effect)
                    is HostileEffect -> hostileList.remove(effect)
                    is FriendlyEffect -> friendlyList.remove(effect)
                    is ModuleEffect -> moduleEffectList.remove(effect).also { remove(effect.module.fit) }
                    is DroneEffect -> droneEffectList.remove(effect).also { remove(effect.droneGroup.fit) }
                    is DamageEffect -> damageEffectList.remove(effect)
                }
            }
        }

        fun Fit.setSkillSet(skillSet: SkillSet?) = touch { ownSkillSet = skillSet }

        /** Fits a module at the given slot of the rack its type goes into, replacing any module there. */
        fun Fit.fitModule(moduleType: ModuleType, index: Int): Module = touch {
            // Replaces any module already at that slot.
            modules.inSlot(moduleType.slotType, index)?.let { modules.list.remove(it) }
            Module(moduleType, this, index).also { modules.list += it }
        }

        @JvmName("fitModuleTo")
        fun fitModule(fit: Fit, moduleType: ModuleType, index: Int): Module = fit.fitModule(moduleType, index)

        fun Module.setState(state: Module.State) = fit.touch { this.state = state }

        @JvmName("setStateOf")
        fun setState(module: Module, state: Module.State) = module.setState(state)

        /** Moves the module to another slot of its rack, swapping it with the module there, if any. */
        fun Module.moveTo(index: Int) = fit.touch {
            // The module at the target index, if any, takes this module's old index.
            fit.modules.inSlot(slotType, index)?.indexInRack = indexInRack
            indexInRack = index
        }

        /**
         * Replaces any loaded charge.
         */
        fun Module.setCharge(chargeType: ChargeType): Charge = fit.touch { Charge(chargeType, this).also { loadedCharge = it } }

        /**
         * Does nothing and returns null when no charge is loaded.
         */
        fun Module.removeCharge() = loadedCharge?.let { remove(it) }

        fun Module.setSpoolupCycles(cycles: Int) = fit.touch { spoolupSetting = cycles }

        fun Module.setAdaptationCycles(cycles: Int) = fit.touch { adaptationSetting = cycles }

        fun EveItem<*>.setEnabled(enabled: Boolean) = fit.touch { this.enabled = enabled }

        fun RemoteEffect.setEnabled(enabled: Boolean) = target.touch { this.enabled = enabled }

        fun Fit.setTacticalMode(tacticalModeType: TacticalModeType) = touch { tacticalMode = TacticalMode(tacticalModeType, this) }

        @JvmName("setTacticalModeOf")
        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType) = fit.setTacticalMode(tacticalModeType)

        /** Replaces the subsystem of the type's kind. */
        fun Fit.setSubsystem(subsystemType: SubsystemType): Subsystem =
            touch { Subsystem(subsystemType, this).also { subsystemMap[subsystemType.kind] = it } }

        fun Fit.addDroneGroup(droneType: DroneType, size: Int): DroneGroup = touch { DroneGroup(droneType, this, size).also { drones.list += it } }

        fun DroneGroup.setActive(active: Boolean) = fit.touch { this.active = active }

        fun DroneGroup.setSize(size: Int) = fit.touch { this.size = size }

        fun Fit.addCargoItem(itemType: EveItemType, amount: Int): CargoItem =
            touch { CargoItem(itemType, this, amount).also { cargohold.list += it } }

        fun CargoItem.setAmount(amount: Int) = fit.touch { this.amount = amount }

        /** Fits the implant, replacing the one in its slot. */
        fun Fit.fitImplant(implantType: ImplantType): Implant = touch {
            // An implant replaces the one in the same slot; boosters below do the same.
            implantList.removeAll { it.type.slot == implantType.slot }
            Implant(implantType, this).also { implantList += it }
        }

        /** Fits the booster, replacing the one in its slot; its side effects start inactive. */
        fun Fit.fitBooster(boosterType: BoosterType): Booster = touch {
            boosterList.removeAll { it.type.slot == boosterType.slot }
            Booster(boosterType, this).also { boosterList += it }
        }

        /**
         * activeSideEffects is reassigned as a new set so the state change is seen.
         */
        fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) =
            fit.touch { activeSideEffects = if (active) activeSideEffects + sideEffect else activeSideEffects - sideEffect }

        fun Fit.addEnvironment(environmentType: EnvironmentType): Environment =
            touch { Environment(environmentType, this).also { environmentList += it } }

        /**
         * The index is clamped. For example, index 10 in a list of 3 appends at 3.
         */
        private fun <E : RemoteEffect> Fit.addEffect(list: MutableList<in E>, effect: E, index: Int = list.size): E =
            touch { effect.also { list.add(index.coerceIn(0, list.size), it) } }

        fun Fit.addCommandEffect(commandingFit: Fit) = addEffect(commandList, CommandEffect(this, commandingFit))

        fun Fit.addHostileEffect(hostileFit: Fit) = addEffect(hostileList, HostileEffect(this, hostileFit))

        fun Fit.addFriendlyEffect(friendlyFit: Fit) = addEffect(friendlyList, FriendlyEffect(this, friendlyFit))

        /**
         * Projects a single module, active, on the fit; null if the module type has nothing to project.
         * The module lives in a hidden fit of its own.
         */
        fun Fit.addModuleEffect(moduleType: ModuleType): ModuleEffect? {
            // Returns null without creating a holder fit when the module has nothing to project.
            if (!moduleType.isProjectable()) return null
            val holder = newFit(ship.type, ownSkillSet, true)
            // The holder uses this fit's ship type and its own skill set. Setting the state
            // directly is enough here, because newFit already marked the holder dirty.
            val effect = ModuleEffect(this, holder.fitModule(moduleType, 0).also { it.state = Module.State.ACTIVE })
            holder.auxiliaryOf = effect
            return addEffect(moduleEffectList, effect)
        }

        fun Fit.addDroneEffect(droneType: DroneType, size: Int): DroneEffect {
            // Unlike modules, drones are added without a projectability check.
            val holder = newFit(ship.type, ownSkillSet, true)
            val effect = DroneEffect(this, holder.addDroneGroup(droneType, size))
            holder.auxiliaryOf = effect
            return addEffect(droneEffectList, effect)
        }

        fun Fit.addDamageEffect(damageType: DamageType, damage: Double) =
            addEffect(damageEffectList, DamageEffect.Pure(this, damageType, damage))

        fun Fit.addDamageEffect(amount: Int, chargeType: ChargeType) =
            addEffect(damageEffectList, DamageEffect.Ammo(this, chargeType, amount))

        fun Fit.addDamageEffect(amount: Int, droneType: DroneType) =
            addEffect(damageEffectList, DamageEffect.Drone(this, droneType, amount))

        /** Adds the damage of [damagingFit] at [index] in the fit's list of damage effects. */
        fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int) =
            addEffect(damageEffectList, DamageEffect.FromFit(this, damagingFit, amount), index)

        /**
         * The target fit is the one marked for recompute.
         */
        fun DamageEffect.setAmount(amount: Int) = target.touch { this.amount = amount }
    }
}

/**
 * A module type counts as projectable if it has a max range or any modifier aimed at a TARGET
 * affectee.
 */
private fun ModuleType.isProjectable() = hasAttribute(Attributes.maxRange) ||
    effects.any { effect -> effect.modifiers.any { it.affectee.name.startsWith("TARGET") } }
