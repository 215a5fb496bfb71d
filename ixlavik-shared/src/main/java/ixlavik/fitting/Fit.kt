/*
 * Models a fitted ship in Compose snapshot state: modules, drones, cargo, implants, boosters,
 * environments, subsystems and the remote effects that act on it. The inner classes share the
 * fit's lists and ship properties and derive the summaries shown to users: fitting resources,
 * defenses, capacitor, firepower, repairs, mobility and targeting. They read the values written by
 * compute, plus capacitorStability, which compute stores. ItemDefense weights resonances by the
 * incoming damage pattern to turn hitpoints into EHP. The extension properties at the end derive
 * volley, DPS and per-second rates from cycle times.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eve.data.Attribute
import eve.data.Attributes
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.DroneType
import eve.data.ModuleSlotType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.uniformIfNullOrNone
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

import kotlin.math.ln

/** A fitted ship. Everything read from it is snapshot state, changed only inside [FittingEngine.modify]. */
class Fit internal constructor(
    internal val engine: FittingEngine,
    shipType: ShipType,
    skillSet: SkillSet?,
) {
    /**
     * used and total for one fitting resource, such as CPU or turret hardpoints.
     */
    class Resource<T : Number>(val used: T, val total: T)

    val ship = Ship(shipType, this)

    /**
     * null means the engine's default skill set, as read through skillSet.
     */
    internal var ownSkillSet: SkillSet? by mutableStateOf(skillSet)

    val skillSet: SkillSet get() = ownSkillSet ?: engine.defaultSkillSet()

    /**
     * Set on hidden fits that carry a projected module or drone group; removing an item from such
     * a fit removes the whole effect.
     */
    internal var auxiliaryOf: RemoteEffect? = null
    /**
     * Removed fits are skipped by recompute.
     */
    internal var removed = false
    /**
     * The items that had applied effects on this fit in the last compute; compute and remove clear
     * them.
     */
    internal var lastSources: Set<EveItem<*>> = emptySet()

    /**
     * Caller data kept in a state map, so reads are snapshot-aware.
     */
    val extras: MutableMap<String, Any?> = mutableStateMapOf()

    val modules = Modules()
    val drones = Drones()
    val cargohold = Cargohold()

    /**
     * Mutable state lists, changed only through ModificationScope; the public properties below
     * expose them as read-only lists.
     */
    internal val implantList = mutableStateListOf<Implant>()
    internal val boosterList = mutableStateListOf<Booster>()
    internal val environmentList = mutableStateListOf<Environment>()
    internal val subsystemMap = mutableStateMapOf<SubsystemType.Kind, Subsystem>()
    internal val commandList = mutableStateListOf<CommandEffect>()
    internal val hostileList = mutableStateListOf<HostileEffect>()
    internal val friendlyList = mutableStateListOf<FriendlyEffect>()
    internal val moduleEffectList = mutableStateListOf<ModuleEffect>()
    internal val droneEffectList = mutableStateListOf<DroneEffect>()
    internal val damageEffectList = mutableStateListOf<DamageEffect>()

    val implants: List<Implant> get() = implantList
    val boosters: List<Booster> get() = boosterList
    val environments: List<Environment> get() = environmentList
    val commandEffects: List<CommandEffect> get() = commandList
    val hostileEffects: List<HostileEffect> get() = hostileList
    val friendlyEffects: List<FriendlyEffect> get() = friendlyList
    val moduleEffects: List<ModuleEffect> get() = moduleEffectList
    val droneEffects: List<DroneEffect> get() = droneEffectList

    /**
     * Replaced only through ModificationScope.setTacticalMode.
     */
    var tacticalMode: TacticalMode? by mutableStateOf(null)
        internal set

    /** Null unless the ship uses subsystems and one of each kind is fitted. */
    val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>?
        get() = if (subsystemMap.size < SubsystemType.Kind.entries.size) null
        else valueByEnum { kind: SubsystemType.Kind -> subsystemMap.getValue(kind) }

    /**
     * Stays at full stability until the first compute replaces it.
     */
    internal var capacitorStability: CapacitorStability by mutableStateOf(CapacitorStability.Stable(1.0, 0.0, 0.0))

    val fitting = Fitting()
    val defenses = Defenses()
    val capacitor = Capacitor()
    val firepower = Firepower()
    val remoteRepairs = RemoteRepairs()
    val incomingDamage = IncomingDamage()
    val electronicWarfare = ElectronicWarfare()
    val mobility = Mobility()
    val targeting = Targeting()

    private fun shipValue(attribute: Attribute<*>) = ship.attributeValue(attribute)

    /**
     * Enabled modules at ACTIVE or a later state; these feed firepower, repairs and capacitor
     * cycles.
     */
    internal val activeModules get() = modules.list.filter { it.enabled && it.state >= Module.State.ACTIVE }
    internal val activeDrones get() = drones.list.filter { it.enabled && it.active }

    /**
     * list is unordered; all sorts it by slot type and then by index.
     */
    inner class Modules : Iterable<Module> {
        internal val list = mutableStateListOf<Module>()

        val all: List<Module>
            get() = list.sortedWith(compareBy({ it.slotType }, { it.indexInRack }))

        override fun iterator() = all.iterator()

        /**
         * Returns the first module at that index; several may share an index when there are
         * overflow entries.
         */
        fun inSlot(slotType: ModuleSlotType, index: Int): Module? =
            list.firstOrNull { it.slotType == slotType && it.indexInRack == index }

        /**
         * The ship's slot attribute, truncated to an Int.
         */
        fun slotCount(slotType: ModuleSlotType): Int = shipValue(slotCountAttribute(slotType)).toInt()

        /** The rack's slots, empty ones as null; longer than [slotCount] when modules sit beyond it. */
        fun rack(slotType: ModuleSlotType): List<Module?> {
            // The rack extends to the highest occupied index. For example, with 3 slots and a
            // module at index 4, the size is 5 and index 3 is null.
            val size = maxOf(slotCount(slotType), (list.filter { it.slotType == slotType }.maxOfOrNull { it.indexInRack } ?: -1) + 1)
            return List(size) { inSlot(slotType, it) }
        }

        val high get() = rack(ModuleSlotType.HIGH)
        val medium get() = rack(ModuleSlotType.MEDIUM)
        val low get() = rack(ModuleSlotType.LOW)
        val rigs get() = rack(ModuleSlotType.RIG)
        /**
         * Charges in slot order.
         */
        val charges: List<Charge> get() = all.mapNotNull { it.loadedCharge }
    }

    inner class Drones : Iterable<DroneGroup> {
        internal val list = mutableStateListOf<DroneGroup>()

        val all: List<DroneGroup> get() = list

        override fun iterator() = list.iterator()

        /**
         * Bandwidth counts only active drones, while capacity below counts every group in the bay.
         */
        val bandwidth get() = Resource(activeDrones.sumOf { it.type.bandwidthUsed * it.size }, shipValue(Attributes.droneBandwidth))
        val capacity get() = Resource(list.sumOf { it.type.volume * it.size }, shipValue(Attributes.droneCapacity))
        /**
         * Falls back to 5 when the ship's attribute is not positive.
         */
        val activeCount get() = Resource(activeDrones.sumOf { it.size }, shipValue(Attributes.maxActiveDrones).toInt().takeIf { it > 0 } ?: 5)
        val controlRange = ship.property(Attributes.droneControlRange)
    }

    inner class Cargohold : Iterable<CargoItem> {
        internal val list = mutableStateListOf<CargoItem>()

        val contents: List<CargoItem> get() = list

        override fun iterator() = list.iterator()
    }

    inner class Fitting {
        /**
         * Only enabled modules at ONLINE or later use CPU and power.
         */
        private fun online() = list().filter { it.enabled && it.state >= Module.State.ONLINE }
        private fun list() = modules.list

        val cpu get() = Resource(online().sumOf { it.cpuNeed?.value ?: 0.0 }, shipValue(Attributes.cpuOutput))
        val power get() = Resource(online().sumOf { it.powerNeed?.value ?: 0.0 }, shipValue(Attributes.powerOutput))
        /**
         * Calibration counts every rig, whatever its state.
         */
        val calibration get() = Resource(
            list().filter { it.slotType == ModuleSlotType.RIG }.sumOf { it.attributeValue(Attributes.upgradeCost) },
            shipValue(Attributes.upgradeCapacity),
        )
        /**
         * Hardpoints count every turret or launcher fitted, enabled or not.
         */
        val turretHardpoints get() = Resource(list().count { it.type.isTurret }, shipValue(Attributes.turretSlotsLeft).toInt())
        val launcherHardpoints get() = Resource(list().count { it.type.isLauncher }, shipValue(Attributes.launcherSlotsLeft).toInt())

        fun slots(slotType: ModuleSlotType) = Resource(list().count { it.slotType == slotType }, modules.slotCount(slotType))
    }

    inner class Defenses {
        /**
         * The three layers, each pairing an hp attribute, its resonances and its repair attribute.
         */
        val shield = with(Attributes) { ItemDefense(this@Fit, "Shield", shieldCapacity, shieldResonances, shieldHpBoosted) }
        val armor = with(Attributes) { ItemDefense(this@Fit, "Armor", armorHp, armorResonances, armorHpRepaired) }
        val structure = with(Attributes) { ItemDefense(this@Fit, "Structure", structureHp, structureResonances, structureHpRepaired) }

        val all get() = listOf(shield, armor, structure)
        val hp get() = all.sumOf { it.hp.value }
        val ehp get() = all.sumOf { it.ehp }
    }

    inner class Capacitor {
        val capacity = ship.property(Attributes.capacitorCapacity)
        val rechargeTime = ship.property(Attributes.rechargeRate)

        /** The natural recharge rate per second at its peak, at 25% of capacity. */
        val peakRechargeRate: Double get() = peakRegen(capacity.value, rechargeTime.value)

        /**
         * Reads the value compute stored last.
         */
        val stability: CapacitorStability get() = capacitorStability
    }

    inner class Firepower {
        /**
         * Only active modules and drones deal damage.
         */
        val weaponDpsPattern get() = activeModules.map { it.dpsPattern }.sum()
        val droneDpsPattern get() = activeDrones.map { it.dpsPattern }.sum()
        val dpsPattern get() = weaponDpsPattern + droneDpsPattern
        val volleyPattern get() = (activeModules.map { it.volley } + activeDrones.map { it.volley }).sum()

        val totalDps get() = dpsPattern.totalDamage
        val totalVolley get() = volleyPattern.totalDamage
    }

    /** The repairs this fit gives others, per second. */
    inner class RemoteRepairs {
        /**
         * Each is a sum over active modules that have a range and all active drones.
         */
        val shield get() = outgoing(Attributes.shieldHpBoosted)
        val armor get() = outgoing(Attributes.armorHpRepaired)
        val structure get() = outgoing(Attributes.structureHpRepaired)
        val capacitor get() = outgoing(Attributes.powerTransferAmount)
        /**
         * The total covers hitpoints only; the capacitor transfer is left out.
         */
        val total get() = shield + armor + structure

        internal fun outgoing(attribute: Attribute<*>) = perSecond(attribute, remote = true)
    }

    inner class IncomingDamage {
        val effects: List<DamageEffect> get() = damageEffectList

        /** The sum of the enabled damage effects. */
        val pattern get() = damageEffectList.filter { it.enabled }.map { it.pattern }.sum()
    }

    inner class ElectronicWarfare {
        /** A resonance: 1.0 means no resistance. */
        val energyNeutralizationResistance = ship.property(Attributes.energyWarfareResistance)
    }

    inner class Mobility {
        val maxVelocity = ship.property(Attributes.maxVelocity)
        val mass = ship.property(Attributes.mass)
        val agility = ship.property(Attributes.agility)
        val warpSpeed = ship.property(Attributes.warpSpeedMultiplier)
        val signatureRadius = ship.signatureRadius

        /** Seconds to reach 75% of the maximum velocity. */
        val alignTime: Double get() = ln(4.0) * mass.value * agility.value / 1_000_000
    }

    inner class Targeting {
        val range = ship.property(Attributes.maxTargetRange)
        val scanResolution = ship.property(Attributes.scanResolution)
        val maxLockedTargets = ship.property(Attributes.maxLockedTargets)
        val sensorStrength = valueByEnum { t: SensorType -> ship.property(Attributes.sensorStrength[t]) }

        /**
         * Ties go to the first type in entry order.
         */
        val sensorType: SensorType get() = SensorType.entries.maxBy { sensorStrength[it].value }
    }

    /** Repairs per second of active modules and drones; local ones or those that need a target. */
    internal fun perSecond(attribute: Attribute<*>, remote: Boolean) =
        (activeModules.filter { it.type.hasAttribute(Attributes.maxRange) == remote } + activeDrones.filter { remote })
            .sumOf { it.perSecond(attribute) }

    /**
     * Shows the ship type's name.
     */
    override fun toString() = "Fit(${ship.type.name})"
}

/** One layer of a fit's defenses. */
class ItemDefense internal constructor(
    private val fit: Fit,
    val name: String,
    hpAttribute: Attribute<*>,
    resonanceAttributes: ValueByEnum<DamageType, Attribute<Double>>,
    private val repairAttribute: Attribute<*>,
) {
    /**
     * Reads the ship's properties directly; this layer holds no state of its own.
     */
    val hp = fit.ship.property(hpAttribute)
    val resonances = valueByEnum { t: DamageType -> fit.ship.property(resonanceAttributes[t]) }

    /** The hitpoints-to-EHP factor, weighted by the fit's incoming damage pattern (uniform if none). */
    val resistFactor: Double
        get() {
            // With equal weights summing to one and every resonance at 0.5, the factor is 2.
            val pattern = fit.incomingDamage.pattern.uniformIfNullOrNone().normalize()
            return 1 / DamageType.entries.sumOf { pattern[it] * resonances[it].value }
        }

    val ehp: Double get() = toEhp(hp.value)

    fun toEhp(hp: Double) = hp * resistFactor

    val hpRepairedLocally: Double get() = fit.perSecond(repairAttribute, remote = false)

    val hpRepairedRemotely: Double
        get() = fit.projectingFits.filter { it.second !is HostileEffect }.sumOf { it.first.remoteRepairs.outgoing(repairAttribute) }

    val ehpRepairedLocally: Double get() = toEhp(hpRepairedLocally)
    val ehpRepairedRemotely: Double get() = toEhp(hpRepairedRemotely)

    /** The peak passive regeneration; only the shield has one. */
    val peakRegenHpPerSecond: Double
        get() = if (this === fit.defenses.shield)
            /**
             * The check compares identity with the shield layer; armor and structure always give
             * 0.
             */
            peakRegen(hp.value, fit.ship.attributeValue(Attributes.shieldRechargeRate))
        else 0.0

    val peakRegenEhpPerSecond: Double get() = toEhp(peakRegenHpPerSecond)

    override fun toString() = name
}

/**
 * A resonance of 0.4 gives a factor of 2.5.
 */
fun resistFactor(resonance: Double): Double = 1 / resonance

/** The peak regeneration per second of a pool of [amount] that recharges in [rechargeMillis]. */
internal fun peakRegen(amount: Double, rechargeMillis: Double) = if (rechargeMillis > 0) 2.5 * amount * 1000 / rechargeMillis else 0.0

sealed class CapacitorStability(
    /** Gain per second from modules and remote effects, besides the natural recharge. */
    val capGain: Double,
    /** Average drain per second. */
    val capDrain: Double,
) {
    /**
     * minCapacityRelative is the lowest level, as a fraction of capacity, seen in the second half
     * of the simulation.
     */
    class Stable(val minCapacityRelative: Double, capGain: Double, capDrain: Double) : CapacitorStability(capGain, capDrain)

    /**
     * timeUntilDepleted is in seconds from a full start; it is 0 when there is no capacity or no
     * recharge time.
     */
    class Unstable(val timeUntilDepleted: Double, capGain: Double, capDrain: Double) : CapacitorStability(capGain, capDrain)
}

/** One volley of the module, with its charge, damage multiplier and spool-up. */
val Module.volley: DamagePattern
    get() {
        // For example, 10 cycles at 0.05 per cycle with a maximum of 0.5 gives 1.5.
        val spoolup = spoolupCycles?.let {
            1 + minOf(it * attributeValue(Attributes.damageMultiplierBonusPerCycle), attributeValue(Attributes.damageMultiplierBonusMax))
        } ?: 1.0
        // Damage attributes are read from the loaded charge if there is one, otherwise from the
        // module itself.
        return damageOf((loadedCharge ?: this)::attributeValue) * ((damageMultiplier?.value ?: 1.0) * spoolup)
    }

/**
 * The volley is scaled by cycles per second. For example, a 2000 ms cycle gives half a volley per
 * second; a module with no cycle time deals none.
 */
val Module.dpsPattern: DamagePattern get() = cycleMillis?.let { volley * (1000 / it) } ?: DamagePattern.NONE

/**
 * The damage of one drone times the group size.
 */
val DroneGroup.volley: DamagePattern
    get() = damageOf(this::attributeValue) * ((damageMultiplier?.value ?: 1.0) * size)

val DroneGroup.dpsPattern: DamagePattern get() = cycleMillis?.let { volley * (1000 / it) } ?: DamagePattern.NONE

/** The cycle time of a module or drones, if they cycle. */
internal val EveItem<*>.cycleMillis: Double?
    get() = ((this as? Module)?.activationDuration ?: (this as? DroneGroup)?.activationDuration)?.value?.takeIf { it > 0 }

/**
 * The number of drones for a group, otherwise 1.
 */
internal val EveItem<*>.count get() = (this as? DroneGroup)?.size ?: 1

/** The item's [attribute] per second of its cycles, for all drones of a group. */
internal fun EveItem<*>.perSecond(attribute: Attribute<*>) = cycleMillis?.let { attributeValue(attribute) * count * 1000 / it } ?: 0.0

/** Whether one drone of this type fits the given bandwidth, drone bay and active drone count. */
fun DroneType.canDroneTypeBeFitted(
    availableBandwidth: Double,
    availableDroneCapacity: Int,
    availableActiveDrones: Int,
): Boolean = (bandwidthUsed <= availableBandwidth) && (volume <= availableDroneCapacity) && (availableActiveDrones >= 1)

/**
 * The ship attribute holding the slot count of each rack.
 */
internal fun slotCountAttribute(slotType: ModuleSlotType) = when (slotType) {
    ModuleSlotType.HIGH -> Attributes.hiSlots
    ModuleSlotType.MEDIUM -> Attributes.medSlots
    ModuleSlotType.LOW -> Attributes.lowSlots
    ModuleSlotType.RIG -> Attributes.rigSlots
}
