package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.Attributes
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.valueByEnum

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil

/**
 * The computed value of one attribute of one item. There is exactly one instance per item and
 * attribute, so it can be used as a key (e.g. into [EveItem.appliedEffects]).
 */
class AttributeProperty<T> internal constructor(
    val item: EveItem<*>,
    val attribute: Attribute<*>,
    private val initial: T,
    mutable: Boolean,
) {
    // Only attributes that effects modify are state; the others never change
    internal val state = if (mutable) mutableStateOf(initial) else null

    val value: T
        get() = state?.value ?: initial
}

/**
 * A modification of [targetProperty] made by [source]; [magnitude] is after the stacking penalty.
 * [contextEffect] is the remote effect through which it reached another fit, if any.
 */
class AppliedEffect internal constructor(
    val source: EveItem<*>,
    val targetProperty: AttributeProperty<*>,
    val operation: AttributeModifier.Operation,
    val magnitude: Double?,
    val contextEffect: RemoteEffect?,
)

sealed class EveItem<T : EveItemType>(val type: T, val fit: Fit) {
    private val properties = ConcurrentHashMap<Attribute<*>, AttributeProperty<Double>>()
    internal val baseOverrides = HashMap<Attribute<*>, Double>()
    internal val appliedByFit = HashMap<Fit, List<AppliedEffect>>()
    internal val appliedState = mutableStateOf(emptyList<AppliedEffect>())

    /** The effects this item applies, to its own fit's items and, through remote effects, to others. */
    val appliedEffects: Collection<AppliedEffect>
        get() = appliedState.value

    var enabled by mutableStateOf(true)
        internal set

    internal val mutableProperties = fit.engine.modifiableAttributes.map { AttributeProperty(this, it, baseValue(it), mutable = true) }

    init {
        mutableProperties.associateByTo(properties) { it.attribute }
    }

    fun property(attribute: Attribute<*>): AttributeProperty<Double> =
        properties.computeIfAbsent(attribute) { AttributeProperty(this, it, baseValue(it), mutable = false) }

    fun attributeValue(attribute: Attribute<*>): Double = property(attribute).value

    internal fun baseValue(attribute: Attribute<*>) = baseOverrides[attribute] ?: type.attributeValue(attribute)

    protected fun optional(attribute: Attribute<*>) = if (type.hasAttribute(attribute)) property(attribute) else null

    override fun toString() = type.name
}

class Ship internal constructor(type: ShipType, fit: Fit) : EveItem<ShipType>(type, fit) {
    val signatureRadius = property(Attributes.signatureRadius)

    /** Null for ships whose attributes don't depend on the pilot's security status. */
    val pilotSecurityStatus = optional(Attributes.pilotSecurityStatus)

    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) =
        scope.setBaseValue(this, Attributes.pilotSecurityStatus, value)
}

class Module internal constructor(
    type: ModuleType,
    fit: Fit,
    index: Int,
) : EveItem<ModuleType>(type, fit) {
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    val slotType: ModuleSlotType get() = type.slotType

    var state by mutableStateOf(State.ONLINE)
        internal set

    var indexInRack by mutableStateOf(index)
        internal set

    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    var illegalFittingReason: String? by mutableStateOf(null)
        internal set

    internal var spoolupSetting: Int? by mutableStateOf(null)
    internal var adaptationSetting: Int? by mutableStateOf(null)

    /** The cycles after which the damage bonus is at its maximum; null if the module doesn't spool up. */
    val maxSpoolupCycles: Int? = if (type.hasAttribute(Attributes.damageMultiplierBonusPerCycle))
        ceil(baseValue(Attributes.damageMultiplierBonusMax) / baseValue(Attributes.damageMultiplierBonusPerCycle)).toInt()
    else null

    /** The cycles after which the resistances are fully adapted; null if the module doesn't adapt. */
    val maxAdaptationCycles: Int? = if (type.hasAttribute(Attributes.resistanceShiftAmount))
        ceil(100 / baseValue(Attributes.resistanceShiftAmount)).toInt()
    else null

    val spoolupCycles: Int? get() = maxSpoolupCycles?.let { (spoolupSetting ?: it).coerceIn(0, it) }
    val adaptationCycles: Int? get() = maxAdaptationCycles?.let { (adaptationSetting ?: it).coerceIn(0, it) }

    val capacitorNeed = optional(Attributes.capacitorNeed)
    val cpuNeed = optional(Attributes.cpu)
    val powerNeed = optional(Attributes.power)
    val falloffRange = optional(Attributes.falloff)
    val optimalRange = optional(Attributes.maxRange)
    val accessDifficultyBonus = optional(Attributes.accessDifficultyBonus)
    val activationDuration = optional(Attributes.rateOfFire) ?: optional(Attributes.duration)
    val literalDuration = optional(Attributes.duration)
    val decloakTargetingDelay = optional(Attributes.decloakTargetingDelay)
    val energyTransferred = optional(Attributes.powerTransferAmount)
    val speedFactorBonus = optional(Attributes.speedFactor)
    val scanResolutionBonus = optional(Attributes.scanResolutionBonus)
    val signatureRadiusBonus = optional(Attributes.signatureRadiusBonus)
    val targetingRangeBonus = optional(Attributes.maxTargetRangeBonus)
    val shieldHpBoosted = optional(Attributes.shieldHpBoosted)
    val unchargedArmorHpRepaired = optional(Attributes.armorHpRepaired)
    val trackingSpeed = optional(Attributes.trackingSpeed)
    val virusCoherence = optional(Attributes.virusCoherence)
    val buffDuration = optional(Attributes.warfareBuffDuration)
    val damageMultiplier = optional(Attributes.damageMultiplier)
}

class Charge internal constructor(type: ChargeType, val module: Module) : EveItem<ChargeType>(type, module.fit) {
    val missileVelocity = optional(Attributes.maxVelocity)
    val missileFlightTime = optional(Attributes.explosionDelay)
    val missileExplosionRadius = optional(Attributes.aoeCloudSize)
    val explosionRange = optional(Attributes.explosionRange)
    val baseScanRange = optional(Attributes.baseScanRange)
    val baseScanSensorStrength = optional(Attributes.baseSensorStrength)
    val baseMaxScanDeviation = optional(Attributes.baseMaxScanDeviation)
    val dotDuration = optional(Attributes.dotDuration)
    val dotMaxDamagePerTick = optional(Attributes.dotMaxDamagePerTick)
    val dotMaxHpPctDamagePerTick = optional(Attributes.dotMaxHpPercentagePerTick)
    val energyNeutralized = optional(Attributes.energyNeutralizerAmount)
}

class DroneGroup internal constructor(type: DroneType, fit: Fit, size: Int) : EveItem<DroneType>(type, fit) {
    var size by mutableStateOf(size)
        internal set

    var active by mutableStateOf(true)
        internal set

    val activationDuration = optional(Attributes.rateOfFire) ?: optional(Attributes.duration)
    val miningAmount = optional(Attributes.miningAmount)
    val damageMultiplier = optional(Attributes.damageMultiplier)

    /** The effective hitpoints of one drone, against uniform damage. */
    val ehp: Double
        get() = with(Attributes) {
            mapOf(shieldCapacity to shieldResonances, armorHp to armorResonances, structureHp to structureResonances)
                .entries.sumOf { (hp, resonances) -> attributeValue(hp) * 4 / resonances.values.sumOf(::attributeValue) }
        }
}

class Implant internal constructor(type: ImplantType, fit: Fit) : EveItem<ImplantType>(type, fit)

class Booster internal constructor(type: BoosterType, fit: Fit) : EveItem<BoosterType>(type, fit) {
    var activeSideEffects: Set<BoosterType.SideEffect> by mutableStateOf(emptySet())
        internal set

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect) = sideEffect in activeSideEffects
}

class Subsystem internal constructor(type: SubsystemType, fit: Fit) : EveItem<SubsystemType>(type, fit) {
    var illegalFittingReason: String? by mutableStateOf(null)
        internal set
}

class TacticalMode internal constructor(type: TacticalModeType, fit: Fit) : EveItem<TacticalModeType>(type, fit) {
    var illegalFittingReason: String? by mutableStateOf(null)
        internal set
}

class Environment internal constructor(type: EnvironmentType, fit: Fit) : EveItem<EnvironmentType>(type, fit)

class CargoItem internal constructor(type: EveItemType, fit: Fit, amount: Int) : EveItem<EveItemType>(type, fit) {
    var amount by mutableStateOf(amount)
        internal set
}

/** An effect on [target] from outside it: another fit, a projected module or drones, or incoming damage. */
sealed class RemoteEffect(val target: Fit) {
    var enabled by mutableStateOf(true)
        internal set
}

/** The command bursts of [source] apply to [target]. */
class CommandEffect internal constructor(target: Fit, val source: Fit) : RemoteEffect(target)

/** The active modules and drones of [source] are projected on [target]. */
class HostileEffect internal constructor(target: Fit, val source: Fit) : RemoteEffect(target)

class FriendlyEffect internal constructor(target: Fit, val source: Fit) : RemoteEffect(target)

/** A single module projected on [target]; it lives in a hidden fit of its own. */
class ModuleEffect internal constructor(target: Fit, val module: Module) : RemoteEffect(target)

class DroneEffect internal constructor(target: Fit, val droneGroup: DroneGroup) : RemoteEffect(target)

/** [amount] times some damage: a plain amount, a charge's or drone's volley, or a fit's damage per second. */
sealed class DamageEffect(target: Fit, amount: Int) : RemoteEffect(target) {
    var amount by mutableStateOf(amount)
        internal set

    protected abstract val unit: DamagePattern
    val pattern: DamagePattern get() = unit * amount.toDouble()

    class Pure internal constructor(target: Fit, val damageType: DamageType, val damage: Double) : DamageEffect(target, 1) {
        override val unit get() = DamagePattern(valueByEnum { t: DamageType -> if (t == damageType) damage else 0.0 })
    }

    class Ammo internal constructor(target: Fit, val chargeType: ChargeType, amount: Int) : DamageEffect(target, amount) {
        override val unit get() = damageOf(chargeType::attributeValue)
    }

    class Drone internal constructor(target: Fit, val droneType: DroneType, amount: Int) : DamageEffect(target, amount) {
        override val unit get() = damageOf(droneType::attributeValue) * droneType.attributeValue(Attributes.damageMultiplier)
    }

    class FromFit internal constructor(target: Fit, val source: Fit, amount: Int) : DamageEffect(target, amount) {
        override val unit get() = source.firepower.dpsPattern
    }
}

/** The damage of each type, as [value] reads the damage attributes. */
internal fun damageOf(value: (Attribute<*>) -> Double) = DamagePattern(valueByEnum { t: DamageType -> value(Attributes.damage[t]) })

internal operator fun DamagePattern.times(k: Double) = DamagePattern(valueByEnum { t: DamageType -> this[t] * k })

internal operator fun DamagePattern.plus(o: DamagePattern) = DamagePattern(valueByEnum { t: DamageType -> this[t] + o[t] })

internal fun List<DamagePattern>.sum() = fold(DamagePattern.NONE, DamagePattern::plus)

// By the game's effect ids of turrets and launchers, or their attributes
val ModuleType.isTurret: Boolean
    get() = effects.any { it.id == 42 } ||
        (hasAttribute(Attributes.damageMultiplier) && hasAttribute(Attributes.rateOfFire))

val ModuleType.isLauncher: Boolean
    get() = effects.any { it.id == 40 } ||
        (!isTurret && chargeGroupIds.isNotEmpty() && hasAttribute(Attributes.rateOfFire))
