/*
 * Computes every modifiable attribute of a fit and records which items changed which attributes.
 * Calculation.build turns the effects of the fit's items, skills, booster side effects, projecting
 * fits and commanding fits into Mods, each listed under the property it targets. value then
 * resolves a property lazily and memoizes it; a Mod's magnitude can read other properties through
 * value, so resolving one attribute can resolve others first. Fit.compute first adapts armor
 * resistances, which writes base overrides that the calculation reads. It then stores every
 * resolved value into the items' state, publishes the applied effects per source item, and
 * evaluates legality and capacitor stability.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.AttributeModifier.Affectee
import eve.data.AttributeModifier.Operation
import eve.data.Attributes
import eve.data.DamagePattern
import eve.data.DamageType

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

// The game's order of application
private val phases = listOf(
    setOf(Operation.SET),
    setOf(Operation.PRE_MULTIPLY),
    setOf(Operation.ADD, Operation.SUBTRACT),
    setOf(Operation.POST_MULTIPLY, Operation.POST_DIVIDE),
    setOf(Operation.ADD_PERCENT, Operation.MULTIPLY_PERCENT),
    setOf(Operation.SET_MAX_ABS, Operation.COERCE_AT_LEAST, Operation.COERCE_AT_MOST),
)

/**
 * The affectees a remote fit's items may change on this fit; addEffects is given this set as its
 * only filter for projected effects.
 */
private val projectedAffectees = setOf(Affectee.TARGET, Affectee.TARGET_MODULES, Affectee.TARGET_CHARGES)
/**
 * The affectees used for the fit's own items and skills. FLEET is left out here and reached only
 * through command effects in build.
 */
private val ownAffectees = Affectee.entries.toSet() - projectedAffectees - Affectee.FLEET

/**
 * One modifier registered on one target property. The source is null for skills. The magnitude is
 * a lambda that apply evaluates, so it reads the modifying attribute at that point rather than
 * when the Mod is registered.
 */
private class Mod(
    val source: EveItem<*>?,
    val modifier: AttributeModifier,
    val penalizable: Boolean,
    val context: RemoteEffect?,
    val magnitude: () -> Double,
)

/** The factor of an operation with magnitude [m] or, [back], the magnitude of factor [m]. */
private fun factor(operation: Operation, m: Double, back: Boolean = false) = when (operation) {
    /**
     * Example: magnitude 10 gives factor 1.1, and back from 1.1 gives 10 again.
     */
    Operation.ADD_PERCENT -> if (back) (m - 1) * 100 else 1 + m / 100
    /**
     * Example: magnitude 50 gives factor 0.5; back multiplies by 100.
     */
    Operation.MULTIPLY_PERCENT -> if (back) m * 100 else m / 100
    /**
     * A divisor of 2 becomes factor 0.5; with back, a factor becomes its divisor again.
     */
    Operation.POST_DIVIDE -> 1 / m
    else -> m
}

/** How far the item is switched on: 0 off, 1 passive, 2 online, 3 active, 4 overloaded. */
private val EveItem<*>.level: Int
    get() = when {
        // A disabled item contributes no effects at all.
        !enabled -> 0
        // The level is compared with effect category ordinals in addEffects, so the order of
        // Module.State decides which effects a state allows.
        this is Module -> state.ordinal + 1
        // A charge follows its module, so a charge in an offline module runs only the effects its
        // module's level allows.
        this is Charge -> module.level
        // Every item type other than modules, charges and drone groups is treated as active, level
        // 3.
        this is DroneGroup -> if (active) 3 else 1
        else -> 3
    }

/**
 * Effects are kept per fit because one item can act on several fits; appliedState is the flattened
 * union. Removing the fit's entry when the list is empty keeps stale fits out of the map.
 */
internal fun EveItem<*>.setApplied(fit: Fit, effects: List<AppliedEffect>) {
    if (effects.isEmpty()) appliedByFit.remove(fit) else appliedByFit[fit] = effects
    appliedState.value = appliedByFit.values.flatten()
}

/** The fits whose active modules and drones are projected on this fit. */
internal val Fit.projectingFits: List<Pair<Fit, RemoteEffect>>
    get() = (hostileList.map { it.source to it } + friendlyList.map { it.source to it } +
        moduleEffectList.map { it.module.fit to it } + droneEffectList.map { it.droneGroup.fit to it }).filter { it.second.enabled }

/**
 * A single-use calculation for one compute pass. mods maps each target property to its modifiers,
 * memo caches resolved values, and inProgress guards against resolution cycles. applied collects
 * the effects per source item for Fit.compute. The item lists are copied when the object is built,
 * so build and compute iterate over the same fixed set.
 */
private class Calculation(val fit: Fit) {
    val mods = HashMap<AttributeProperty<Double>, MutableList<Mod>>()
    val memo = HashMap<AttributeProperty<Double>, Double>()
    val inProgress = HashSet<AttributeProperty<Double>>()
    val applied = HashMap<EveItem<*>, MutableList<AppliedEffect>>()
    val modules = fit.modules.list.toList()
    val charges = modules.mapNotNull { it.loadedCharge }
    val drones = fit.drones.list.toList()
    val items: List<EveItem<*>> = listOf(fit.ship) + modules + charges + drones + fit.implantList + fit.boosterList +
        fit.subsystemMap.values + listOfNotNull(fit.tacticalMode) + fit.environmentList

    /**
     * A null group or skill filter matches everything; when both are set, both must hold.
     */
    fun matches(item: EveItem<*>, m: AttributeModifier) =
        (m.groupId.let { it == null || it == item.type.groupId }) && (m.skillTypeId.let { it == null || item.type.isSkillRequired(it) })

    /**
     * Resolves which items of this fit a modifier lands on. A holder of the wrong kind, such as
     * CHARGE on a non-module, yields no target.
     */
    fun targets(holder: EveItem<*>?, m: AttributeModifier): List<EveItem<*>> = when (m.affectee) {
        Affectee.SELF -> listOfNotNull(holder)
        Affectee.SHIP -> listOf(fit.ship)
        Affectee.CHARGE -> listOfNotNull((holder as? Module)?.loadedCharge)
        Affectee.LAUNCHER -> listOfNotNull((holder as? Charge)?.module)
        Affectee.MODULES, Affectee.TARGET_MODULES -> modules.filter { matches(it, m) }
        Affectee.DRONES -> drones.filter { matches(it, m) }
        Affectee.CHARGES, Affectee.TARGET_CHARGES -> charges.filter { matches(it, m) }
        // With a filter, a projected or fleet effect changes the target's matching modules, charges or drones
        Affectee.TARGET, Affectee.FLEET ->
            if ((m.groupId == null) && (m.skillTypeId == null)) listOf(fit.ship)
            else (modules + charges + drones).filter { matches(it, m) }
    }

    /**
     * The same magnitude lambda is shared by every target. NONE and UNHANDLED operations are
     * dropped before any Mod is registered.
     */
    fun add(holder: EveItem<*>?, m: AttributeModifier, context: RemoteEffect?, penalizable: Boolean, magnitude: () -> Double) {
        if ((m.operation == Operation.NONE) || (m.operation == Operation.UNHANDLED)) return
        for (target in targets(holder, m)) {
            mods.getOrPut(target.property(m.modifiedAttribute)) { mutableListOf() } += Mod(holder, m, penalizable, context, magnitude)
        }
    }

    /** Adds the item's effects: on its own fit's items, or on [only] for remote ones. */
    fun addEffects(item: EveItem<*>, only: Set<Affectee>?, context: RemoteEffect?) {
        // An effect runs only when the level exceeds its category ordinal. For example, level 2
        // admits categories 0 and 1.
        val level = item.level
        // Implants, boosters, subsystems, the ship, the tactical mode and environments are exempt
        // from stacking penalties, unless they act remotely.
        val penalizable = (item is Module) || (item is Charge) || (item is DroneGroup) || (context != null)
        for (effect in item.type.effects) {
            if (level <= effect.category.ordinal) continue
            for (m in effect.modifiers) {
                // A null only means the item's own fit, which uses ownAffectees.
                if (m.affectee !in (only ?: ownAffectees)) continue
                // Own items read the modifying attribute through value, so they see this fit's
                // modified values. Remote items read their attribute from their own fit, which
                // recompute has already computed.
                val magnitude = if (only == null) {
                    { value(item.property(m.modifyingAttribute)) }
                } else {
                    { item.attributeValue(m.modifyingAttribute) }
                }
                add(item, m, context, penalizable, magnitude)
            }
        }
    }

    fun build() {
        // Registration order matters in apply: SET keeps the last value, and SET_MAX_ABS and the
        // coercions run in list order.
        items.forEach { addEffects(it, null, null) }
        // Each active side effect becomes an unpenalized ADD_PERCENT of the penalty attribute on
        // the penalized one.
        for (booster in fit.boosterList.filter { it.enabled }) {
            for (s in booster.activeSideEffects) {
                val m = AttributeModifier(s.penalizedAttribute, s.penaltyAttribute, Operation.ADD_PERCENT, s.affectee, skillTypeId = s.skillTypeId)
                add(booster, m, null, false) { value(booster.property(s.penaltyAttribute)) }
            }
        }
        val skillSet = fit.skillSet
        for (skill in fit.engine.eveData.skillTypes) {
            // Skills at level 0 contribute nothing and are skipped.
            val level = skillSet.levelOf(skill.itemId).takeIf { it > 0 } ?: continue
            for (m in skill.effects.flatMap { it.modifiers }) {
                // SELF is skipped because a skill has no holder here, so targets would be empty
                // anyway.
                if ((m.affectee !in ownAffectees) || (m.affectee == Affectee.SELF)) continue
                // The per-level magnitude is scaled by the level. For example, 5 per level at
                // level 4 gives 20.
                add(null, m, null, false) { skill.attributeValue(m.modifyingAttribute) * level }
            }
        }
        for ((source, effect) in fit.projectingFits) {
            // Each module and its loaded charge project separately.
            source.modules.list.flatMap { listOfNotNull(it, it.loadedCharge) }.forEach { addEffects(it, projectedAffectees, effect) }
            // Each drone of a group applies, with the stacking penalty
            source.drones.list.forEach { group -> repeat(group.size) { addEffects(group, projectedAffectees, effect) } }
        }
        // Only enabled command effects apply, and only the FLEET modifiers of the commanding fit's
        // modules and charges.
        for (effect in fit.commandList.filter { it.enabled }) {
            effect.source.modules.list.flatMap { listOfNotNull(it, it.loadedCharge) }.forEach { addEffects(it, setOf(Affectee.FLEET), effect) }
        }
    }

    /**
     * Resolves a property once per calculation. The base already includes any base overrides, such
     * as adapted resonances.
     */
    fun value(p: AttributeProperty<Double>): Double {
        memo[p]?.let { return it }
        val base = p.item.baseValue(p.attribute)
        if (!inProgress.add(p)) return base // A modifier depending on its own target sees the base
        // A property with no modifiers resolves to its base.
        val v = mods[p]?.let { apply(p, base, it) } ?: base
        // The cycle marker is cleared before memoizing, so later reads hit the memo.
        inProgress.remove(p)
        memo[p] = v
        return v
    }

    /**
     * Applies the six phases in order to a running value. Each Mod's magnitude is evaluated once,
     * before any phase runs.
     */
    fun apply(p: AttributeProperty<Double>, base: Double, mods: List<Mod>): Double {
        var v = base
        val withMagnitudes = mods.map { it to it.magnitude() }
        for ((index, operations) in phases.withIndex()) {
            val inPhase = withMagnitudes.filter { it.first.modifier.operation in operations }
            if (inPhase.isEmpty()) continue
            val results: List<Pair<Mod, Double>> = when (index) {
                // SET takes the last registered magnitude; every SET Mod is still recorded as
                // applied.
                0 -> inPhase.also { v = it.last().second }
                // Adds and subtracts are summed in one pass.
                2 -> inPhase.onEach { (m, x) -> v += if (m.modifier.operation == Operation.ADD) x else -x }
                // Runs in list order: COERCE_AT_LEAST raises to the magnitude, COERCE_AT_MOST
                // lowers to it, and SET_MAX_ABS keeps whichever has the larger absolute value.
                5 -> inPhase.onEach { (m, x) ->
                    v = when (m.modifier.operation) {
                        Operation.COERCE_AT_LEAST -> maxOf(v, x)
                        Operation.COERCE_AT_MOST -> minOf(v, x)
                        else -> if (abs(x) > abs(v)) x else v
                    }
                }
                else -> {
                    // Phases 1, 3 and 4 multiply the value by factors built from each magnitude.
                    val factors = inPhase.map { (m, x) -> Triple(m, x, factor(m.modifier.operation, x)) }
                    // A factor is penalized only when its Mod is penalizable and the attribute is
                    // not stackable.
                    val (penalized, free) = factors.partition { it.first.penalizable && !p.attribute.isStackable }
                    // The n-th factor of a sorted chain keeps exp(-(n/2.67)^2) of its deviation
                    // from 1. For example, two 1.1 bonuses become 1.1 and about 1.087, for a
                    // product of about 1.196. The recorded magnitude is converted back from the
                    // reduced factor, except for the first.
                    fun chain(list: List<Triple<Mod, Double, Double>>) = list.mapIndexed { n, (m, x, f) ->
                        val g = 1 + (f - 1) * exp(-(n / 2.67).pow(2))
                        Triple(m, if (n == 0) x else factor(m.modifier.operation, g, back = true), g)
                    }
                    // Bonuses and maluses are chained separately, strongest first. A factor of
                    // exactly 1 takes no place in either chain.
                    val chained = free + penalized.filter { it.third == 1.0 } +
                        chain(penalized.filter { it.third > 1 }.sortedByDescending { it.third }) +
                        chain(penalized.filter { it.third < 1 }.sortedBy { it.third })
                    // The value is multiplied by every factor of the phase, free and penalized
                    // alike.
                    chained.forEach { v *= it.third }
                    chained.map { it.first to it.second }
                }
            }
            // Effects are recorded with their penalized magnitudes. Skill Mods have no source and
            // are not recorded.
            for ((m, x) in results) {
                val source = m.source ?: continue
                applied.getOrPut(source) { mutableListOf() } += AppliedEffect(source, p, m.modifier.operation, x, m.context)
            }
        }
        return v
    }
}

/**
 * Steps run in order: resistances, attribute values, applied effects, legality, capacitor.
 */
internal fun Fit.compute() {
    val pattern = incomingDamage.pattern
    // Adaptation runs before the calculation because it sets the base overrides that value reads.
    for (module in modules.list) module.adapt(pattern)
    val calculation = Calculation(this).apply { build() }
    for (item in calculation.items) {
        // Every mutable property gets its final value. The memo means each is resolved only once,
        // even when other properties depend on it.
        for (p in item.mutableProperties) p.state!!.value = calculation.value(p)
    }
    // Sources from the last pass that no longer affect this fit receive an empty list, which drops
    // this fit from their applied effects.
    val sources = calculation.applied.keys.toSet()
    for (source in lastSources + sources) source.setApplied(this, calculation.applied[source].orEmpty())
    lastSources = sources
    setLegality()
    // The capacitor simulation uses the capacity and recharge time just computed.
    capacitorStability = capacitorStability(capacitor.capacity.value, capacitor.rechargeTime.value, capacitorCycles())
}

/**
 * Sets the module's resistances as adapted to [pattern] over its adaptation cycles: each cycle,
 * the two damage types hurting most take resistance from the others.
 */
private fun Module.adapt(pattern: DamagePattern) {
    // Overrides are cleared first so that baseValue returns the unadapted resonances. Early
    // returns leave them cleared.
    val attributes = Attributes.armorResonances
    attributes.values.forEach { baseOverrides.remove(it) }
    val cycles = adaptationCycles ?: return
    if (pattern.totalDamage == 0.0) return
    // The shift amount is a percentage, turned into a fraction.
    val shift = baseValue(Attributes.resistanceShiftAmount) / 100
    val r = DamageType.entries.map { baseValue(attributes[it]) }.toMutableList()
    repeat(cycles) {
        // Types are sorted by damage taken, meaning pattern times resonance, ascending. The last
        // two are the most damaging.
        val order = DamageType.entries.sortedBy { pattern[it] * r[it.ordinal] }.map { it.ordinal }
        // A type with no incoming damage never receives resistance.
        val receivers = order.takeLast(2).filter { pattern[DamageType.entries[it]] > 0 }
        // Each other type gives up at most the shift, capped so its resonance doesn't exceed 1.
        // For example, with a shift of 0.06 and a resonance of 0.97, only 0.03 is taken.
        val taken = (order - receivers.toSet()).sumOf { i -> minOf(shift, 1 - r[i]).also { r[i] += it } }
        // The receivers share what was taken equally, and no resonance goes below 0.
        receivers.forEach { r[it] = (r[it] - taken / receivers.size).coerceAtLeast(0.0) }
    }
    DamageType.entries.forEach { baseOverrides[attributes[it]] = r[it.ordinal] }
}

/**
 * Evaluates legality in the sorted module order, so when a limit is exceeded, the later modules
 * are the ones marked.
 */
private fun Fit.setLegality() {
    val shipId = ship.type.itemId
    // The reason is set only when the mode names a ship type that differs from this ship.
    tacticalMode?.illegalFittingReason = tacticalMode?.type?.shipTypeId?.takeIf { it != shipId }?.let { "Not a tactical mode of this ship" }
    subsystemMap.values.forEach {
        it.illegalFittingReason = if (it.type.shipTypeId != shipId) "Not a subsystem of this ship" else null
    }
    val all = modules.all
    val turrets = all.filter { it.type.isTurret }
    val launchers = all.filter { it.type.isLauncher }
    for (module in all) {
        val type = module.type
        val maxGroup = type.attributeValues[Attributes.maxGroupFitted]?.toInt()
        module.illegalFittingReason = when {
            // The when checks reasons in order, and the first match is the one reported.
            module.indexInRack >= modules.slotCount(module.slotType) -> "Beyond the ship's ${module.slotType.name.lowercase()} slots"
            type.isRig && type.hasAttribute(Attributes.rigSize) && (type.attributeValue(Attributes.rigSize) != ship.attributeValue(Attributes.rigSize)) ->
                "The rig size doesn't match the ship"
            // The first N turrets within the hardpoint total are legal; the ones after them are
            // not.
            turrets.indexOf(module) >= fitting.turretHardpoints.total -> "Too many turrets"
            launchers.indexOf(module) >= fitting.launcherHardpoints.total -> "Too many launchers"
            (maxGroup != null) && (all.filter { it.type.groupId == type.groupId }.indexOf(module) >= maxGroup) ->
                "Too many modules of this group"
            else -> null
        }
    }
}

/** The periodic capacitor changes (positive gains, negative drains) with their periods in seconds. */
private fun Fit.capacitorCycles(): List<Pair<Double, Double>> = buildList {
    // Items without a positive cycle time contribute nothing. The amount is multiplied by the
    // drone count, and the period is converted to seconds.
    fun add(item: EveItem<*>, amount: Double) {
        val period = item.cycleMillis ?: return
        if (amount != 0.0) add(amount * item.count to period / 1000)
    }
    for (module in activeModules) {
        // Activation cost is a drain, so it is negated.
        add(module, -(module.capacitorNeed?.value ?: 0.0))
        // A charge's capacitor bonus is a gain that uses its module's cycle time.
        module.loadedCharge?.let { add(module, it.attributeValue(Attributes.capacitorBonus)) }
    }
    // Neutralizer drains are scaled by this ship's resonance; transfers are not.
    val resonance = ship.attributeValue(Attributes.energyWarfareResistance)
    for ((source, _) in projectingFits) {
        for (item in source.activeModules + source.activeDrones) {
            add(item, -item.attributeValue(Attributes.energyNeutralizerAmount) * resonance)
            add(item, item.attributeValue(Attributes.powerTransferAmount))
        }
    }
}

/** Simulates the capacitor, full at first, with the game's recharge curve and the cycles (each applied as it starts). */
private fun capacitorStability(capacity: Double, rechargeMillis: Double, cycles: List<Pair<Double, Double>>): CapacitorStability {
    // Average gain and drain per second. For example, -100 every 5 s gives a drain of 20.
    val gain = cycles.filter { it.first > 0 }.sumOf { it.first / it.second }
    val drain = -cycles.filter { it.first < 0 }.sumOf { it.first / it.second }
    // With no drain the capacitor is stable at full.
    if (drain == 0.0) return CapacitorStability.Stable(1.0, gain, drain)
    // If drain is positive, the cycle list is non-empty, so the queue below never polls empty.
    if ((capacity <= 0) || (rechargeMillis <= 0)) return CapacitorStability.Unstable(0.0, gain, drain)
    val tau = rechargeMillis / 1000
    // The simulation runs six recharge times, clamped to between 600 and 10,800 seconds. For
    // example, a 300 s recharge gives 1,800 s.
    val horizon = (tau * 6).coerceIn(600.0, 10_800.0)
    val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
    // Every cycle first fires at time 0.
    cycles.indices.forEach { queue += 0.0 to it }
    var level = capacity
    var time = 0.0
    var min = 1.0
    while (true) {
        val (t, i) = queue.poll()
        if (t > horizon) return CapacitorStability.Stable(min, gain, drain)
        // The square root of the fill fraction approaches 1 exponentially at rate 5/tau since the
        // last event. The level is capacity times its square.
        val s = 1 - (1 - sqrt(level / capacity)) * exp(-5 * (t - time) / tau)
        time = t
        // The cycle's amount applies at its start, and the level never exceeds capacity.
        level = minOf(capacity * s * s + cycles[i].first, capacity)
        // The result reports the first moment the level goes below zero.
        if (level < 0) return CapacitorStability.Unstable(t, gain, drain)
        // Only the second half counts toward the minimum, so the starting full charge doesn't
        // lower or mask it.
        if (t >= horizon / 2) min = minOf(min, level / capacity)
        // The cycle is rescheduled one period later.
        queue += (t + cycles[i].second) to i
    }
}
