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

/**
 * Skill levels by skill type id; skills not listed are at [defaultLevel].
 */
class SkillSet(
    val levelBySkillId: Map<Int, Int> = emptyMap(),
    val defaultLevel: Int = 5,
) {
    fun levelOf(skillTypeId: Int): Int = levelBySkillId[skillTypeId] ?: defaultLevel
}

/**
 * Holds the fits and computes their attributes. All changes go through [modify].
 */
class FittingEngine(
    val eveData: EveData,
    internal val defaultSkillSet: () -> SkillSet,
    val fittingRestrictionsEnforcementMode: FittingRestrictionsEnforcementMode = FittingRestrictionsEnforcementMode.SET_ITEM_LEGALITY,
) {
    enum class FittingRestrictionsEnforcementMode {
        /** Illegal items are fitted and marked with an `illegalFittingReason`. */
        SET_ITEM_LEGALITY,
    }

    private val mutex = Mutex()
    internal val fits = mutableListOf<Fit>()
    private val dirty = mutableSetOf<Fit>()

    /** Every attribute an effect can change; only these are snapshot state. */
    internal val modifiableAttributes: Set<Attribute<*>> = buildSet {
        for (type in eveData.itemTypes) {
            type.effects.forEach { effect -> effect.modifiers.forEach { add(it.modifiedAttribute) } }
            if (type is BoosterType) type.sideEffects.forEach { add(it.penalizedAttribute) }
        }
        add(Attributes.pilotSecurityStatus)
        addAll(Attributes.armorResonances.values)
    }

    /**
     * Runs [block] and then recomputes every fit it affected, all as one snapshot change.
     */
    suspend fun <R> modify(block: ModificationScope.() -> R): R = mutex.withLock {
        try {
            Snapshot.withMutableSnapshot {
                ModificationScope().block().also { recompute(dirty) }
            }
        } finally {
            dirty.clear()
        }
    }

    private fun sourcesOf(fit: Fit): List<Fit> =
        fit.commandList.map { it.source } + fit.hostileList.map { it.source } + fit.friendlyList.map { it.source } +
            fit.damageEffectList.filterIsInstance<DamageEffect.FromFit>().map { it.source } +
            fit.moduleEffectList.map { it.module.fit } + fit.droneEffectList.map { it.droneGroup.fit }

    private fun recompute(changed: Set<Fit>) {
        val affected = changed.filterTo(mutableSetOf()) { !it.removed }
        do {
            val added = fits.filter { it !in affected && sourcesOf(it).any(affected::contains) }
            affected += added
        } while (added.isNotEmpty())
        // Sources first, so a fit reads its sources' final values
        val ordered = LinkedHashSet<Fit>()
        val visiting = mutableSetOf<Fit>()
        fun visit(fit: Fit) {
            if (fit !in affected || fit in ordered || !visiting.add(fit)) return
            sourcesOf(fit).forEach(::visit)
            ordered += fit
        }
        affected.forEach(::visit)
        ordered.forEach { it.compute() }
    }

    inner class ModificationScope internal constructor() {
        private fun touch(fit: Fit) {
            dirty += fit
        }

        internal fun setBaseValue(item: EveItem<*>, attribute: Attribute<*>, value: Double) {
            item.baseOverrides[attribute] = value
            touch(item.fit)
        }

        private fun newFit(shipType: ShipType, skillSet: SkillSet?, auxiliary: Boolean): Fit =
            Fit(this@FittingEngine, shipType, skillSet).also { fit ->
                fits += fit
                touch(fit)
                if (auxiliary) return@also
                eveData.tacticalModeTypesOrNull(shipType)?.let { fit.setTacticalMode(it[TacticalModeType.Kind.DEFENSE]) }
                if (shipType.usesSubsystems) {
                    eveData.subsystemTypes(shipType).values.forEach { types -> types.firstOrNull()?.let { fit.setSubsystem(it) } }
                }
            }

        /** A new fit, with [skillSet] or, if null, the engine's default skill set. */
        fun newFit(shipType: ShipType, skillSet: SkillSet? = null): Fit = newFit(shipType, skillSet, false)

        /**
         * Removes the fit and every effect it is the source of; returns the fits that lost such effects.
         */
        fun remove(fit: Fit): List<Fit> {
            fit.removed = true
            fits.remove(fit)
            fits.filter { it.auxiliaryOf?.target == fit }.forEach { remove(it) }
            fit.lastSources.forEach { it.setApplied(fit, emptyList()) }
            return fits.filter { other ->
                other.commandList.removeAll { it.source == fit } or other.hostileList.removeAll { it.source == fit } or
                    other.friendlyList.removeAll { it.source == fit } or
                    other.damageEffectList.removeAll { it is DamageEffect.FromFit && it.source == fit }
            }.onEach { touch(it) }
        }

        /** Removes an item; a projected module's or drones' whole effect goes with it. */
        fun remove(item: EveItem<*>) {
            val fit = item.fit
            fit.auxiliaryOf?.let { return remove(it) }
            when (item) {
                is Module -> fit.modules.list.remove(item)
                is Charge -> item.module.loadedCharge = null
                is DroneGroup -> fit.drones.list.remove(item)
                is Implant -> fit.implantList.remove(item)
                is Booster -> fit.boosterList.remove(item)
                is Environment -> fit.environmentList.remove(item)
                is CargoItem -> fit.cargohold.list.remove(item)
                else -> throw IllegalArgumentException("$item can't be removed")
            }
            touch(fit)
        }

        fun remove(effect: RemoteEffect) {
            val fit = effect.target
            when (effect) {
                is CommandEffect -> fit.commandList.remove(effect)
                is HostileEffect -> fit.hostileList.remove(effect)
                is FriendlyEffect -> fit.friendlyList.remove(effect)
                is ModuleEffect -> fit.moduleEffectList.remove(effect).also { remove(effect.module.fit) }
                is DroneEffect -> fit.droneEffectList.remove(effect).also { remove(effect.droneGroup.fit) }
                is DamageEffect -> fit.damageEffectList.remove(effect)
            }
            touch(fit)
        }

        fun Fit.setSkillSet(skillSet: SkillSet?) {
            ownSkillSet = skillSet
            touch(this)
        }

        /**
         * Fits a module at the given slot of the rack its type goes into, replacing any module there.
         */
        fun Fit.fitModule(moduleType: ModuleType, index: Int): Module {
            modules.inSlot(moduleType.slotType, index)?.let { modules.list.remove(it) }
            touch(this)
            return Module(moduleType, this, index).also { modules.list += it }
        }

        @JvmName("fitModuleTo")
        fun fitModule(fit: Fit, moduleType: ModuleType, index: Int): Module = fit.fitModule(moduleType, index)

        fun Module.setState(state: Module.State) {
            this.state = state
            touch(fit)
        }

        @JvmName("setStateOf")
        fun setState(module: Module, state: Module.State) = module.setState(state)

        /** Moves the module to another slot of its rack, swapping it with the module there, if any. */
        fun Module.moveTo(index: Int) {
            fit.modules.inSlot(slotType, index)?.indexInRack = indexInRack
            indexInRack = index
            touch(fit)
        }

        fun Module.setCharge(chargeType: ChargeType): Charge {
            touch(fit)
            return Charge(chargeType, this).also { loadedCharge = it }
        }

        fun Module.removeCharge() = loadedCharge?.let { remove(it) }

        fun Module.setSpoolupCycles(cycles: Int) {
            spoolupSetting = cycles
            touch(fit)
        }

        fun Module.setAdaptationCycles(cycles: Int) {
            adaptationSetting = cycles
            touch(fit)
        }

        fun EveItem<*>.setEnabled(enabled: Boolean) {
            this.enabled = enabled
            touch(fit)
        }

        fun RemoteEffect.setEnabled(enabled: Boolean) {
            this.enabled = enabled
            touch(target)
        }

        fun Fit.setTacticalMode(tacticalModeType: TacticalModeType) {
            tacticalMode = TacticalMode(tacticalModeType, this)
            touch(this)
        }

        @JvmName("setTacticalModeOf")
        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType) = fit.setTacticalMode(tacticalModeType)

        /** Replaces the subsystem of the type's kind. */
        fun Fit.setSubsystem(subsystemType: SubsystemType): Subsystem {
            touch(this)
            return Subsystem(subsystemType, this).also { subsystemMap[subsystemType.kind] = it }
        }

        fun Fit.addDroneGroup(droneType: DroneType, size: Int): DroneGroup {
            touch(this)
            return DroneGroup(droneType, this, size).also { drones.list += it }
        }

        fun DroneGroup.setActive(active: Boolean) {
            this.active = active
            touch(fit)
        }

        fun DroneGroup.setSize(size: Int) {
            this.size = size
            touch(fit)
        }

        fun Fit.addCargoItem(itemType: EveItemType, amount: Int): CargoItem {
            touch(this)
            return CargoItem(itemType, this, amount).also { cargohold.list += it }
        }

        fun CargoItem.setAmount(amount: Int) {
            this.amount = amount
            touch(fit)
        }

        /** Fits the implant, replacing the one in its slot. */
        fun Fit.fitImplant(implantType: ImplantType): Implant {
            implantList.removeAll { it.type.slot == implantType.slot }
            touch(this)
            return Implant(implantType, this).also { implantList += it }
        }

        /** Fits the booster, replacing the one in its slot. */
        fun Fit.fitBooster(boosterType: BoosterType): Booster {
            boosterList.removeAll { it.type.slot == boosterType.slot }
            touch(this)
            return Booster(boosterType, this).also { boosterList += it }
        }

        fun Booster.setSideEffectActive(sideEffect: BoosterType.SideEffect, active: Boolean) {
            activeSideEffects = if (active) activeSideEffects + sideEffect else activeSideEffects - sideEffect
            touch(fit)
        }

        fun Fit.addEnvironment(environmentType: EnvironmentType): Environment {
            touch(this)
            return Environment(environmentType, this).also { environmentList += it }
        }

        private fun <E : RemoteEffect> Fit.addEffect(list: MutableList<in E>, effect: E): E {
            list += effect
            touch(this)
            return effect
        }

        fun Fit.addCommandEffect(commandingFit: Fit) = addEffect(commandList, CommandEffect(this, commandingFit))

        fun Fit.addHostileEffect(hostileFit: Fit) = addEffect(hostileList, HostileEffect(this, hostileFit))

        fun Fit.addFriendlyEffect(friendlyFit: Fit) = addEffect(friendlyList, FriendlyEffect(this, friendlyFit))

        /**
         * Projects a single module on the fit; null if the module type has nothing to project.
         */
        fun Fit.addModuleEffect(moduleType: ModuleType): ModuleEffect? {
            if (!moduleType.isProjectable()) return null
            val holder = newFit(ship.type, ownSkillSet, true)
            val effect = ModuleEffect(this, holder.fitModule(moduleType, 0).also { it.state = Module.State.ACTIVE })
            holder.auxiliaryOf = effect
            return addEffect(moduleEffectList, effect)
        }

        fun Fit.addDroneEffect(droneType: DroneType, size: Int): DroneEffect {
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
        fun Fit.addDamageEffect(amount: Int, damagingFit: Fit, index: Int): DamageEffect.FromFit {
            val effect = DamageEffect.FromFit(this, damagingFit, amount)
            damageEffectList.add(index.coerceIn(0, damageEffectList.size), effect)
            touch(this)
            return effect
        }

        /** Sets the amount of an ammo, drone or fit damage effect. */
        fun DamageEffect.setAmount(amount: Int) {
            when (this) {
                is DamageEffect.Ammo -> this.amount = amount
                is DamageEffect.Drone -> this.amount = amount
                is DamageEffect.FromFit -> this.amount = amount
                is DamageEffect.Pure -> throw IllegalArgumentException("Pure damage has no amount")
            }
            touch(target)
        }
    }
}

private fun ModuleType.isProjectable() = hasAttribute(Attributes.maxRange) ||
    effects.any { effect -> effect.modifiers.any { it.affectee.name.startsWith("TARGET") } }
