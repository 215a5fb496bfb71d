// Stand-in for the outside eve.data item database library: the attributes it knows, with the
// game's attribute ids.
package eve.data

import eve.data.utils.ValueByEnum

/**
 * Every attribute known to the data. The item data file refers to them by id.
 */
@Suppress("MemberVisibilityCanBePrivate")
object Attributes {
    private val byId = mutableMapOf<Int, Attribute<*>>()

    private fun <T : Any> attr(
        id: Int,
        name: String,
        displayName: String,
        defaultValue: Double = 0.0,
        isStackable: Boolean = true,
    ): Attribute<T> = Attribute<T>(id, name, displayName, defaultValue, isStackable).also { byId[id] = it }

    private fun double(id: Int, name: String, displayName: String, defaultValue: Double = 0.0) =
        attr<Double>(id, name, displayName, defaultValue, isStackable = false)

    private fun int(id: Int, name: String, displayName: String) = attr<Int>(id, name, displayName)

    operator fun get(id: Int): Attribute<*> = byId[id] ?: throw NoSuchElementException("No attribute with id $id")

    /**
     * Registers an attribute that only the data file names.
     */
    internal fun register(id: Int, name: String, defaultValue: Double): Attribute<*> =
        byId.getOrPut(id) { Attribute<Double>(id, name, name, defaultValue, isStackable = false) }

    val all: Collection<Attribute<*>> get() = byId.values

    // Ship fitting
    val mass = double(4, "mass", "Mass")
    val powerOutput = double(11, "powerOutput", "Powergrid Output")
    val lowSlots = int(12, "lowSlots", "Low Slots")
    val medSlots = int(13, "medSlots", "Medium Slots")
    val hiSlots = int(14, "hiSlots", "High Slots")
    val rigSlots = int(1137, "rigSlots", "Rig Slots")
    val turretSlotsLeft = int(102, "turretSlotsLeft", "Turret Hardpoints")
    val launcherSlotsLeft = int(101, "launcherSlotsLeft", "Launcher Hardpoints")
    val cpuOutput = double(48, "cpuOutput", "CPU Output")
    val upgradeCapacity = double(1132, "upgradeCapacity", "Calibration")
    val upgradeCost = double(1153, "upgradeCost", "Calibration Cost")
    val rigSize = int(1547, "rigSize", "Rig Size")
    val capacity = double(38, "capacity", "Capacity")
    val volume = double(161, "volume", "Volume")

    // Capacitor
    val capacitorCapacity = double(482, "capacitorCapacity", "Capacitor Capacity")
    val rechargeRate = double(55, "rechargeRate", "Capacitor Recharge Time")
    val capacitorBonus = double(67, "capacitorBonus", "Capacitor Bonus")
    val sensorDampenerResistance = double(2112, "sensorDampenerResistance", "Sensor Dampener Resistance", 1.0)
    val weaponDisruptionResistance = double(2113, "weaponDisruptionResistance", "Weapon Disruption Resistance", 1.0)
    val targetPainterResistance = double(2114, "targetPainterResistance", "Target Painter Resistance", 1.0)
    val energyWarfareResistance = double(2045, "energyWarfareResistance", "Capacitor Warfare Resistance", defaultValue = 1.0)

    // Defenses
    val shieldCapacity = double(263, "shieldCapacity", "Shield Capacity")
    val shieldRechargeRate = double(479, "shieldRechargeRate", "Shield Recharge Time")
    val armorHp = double(265, "armorHP", "Armor Hitpoints")
    val structureHp = double(9, "hp", "Structure Hitpoints")
    val shieldEmDamageResonance = double(271, "shieldEmDamageResonance", "Shield EM Damage Resistance", 1.0)
    val shieldThermalDamageResonance = double(274, "shieldThermalDamageResonance", "Shield Thermal Damage Resistance", 1.0)
    val shieldKineticDamageResonance = double(273, "shieldKineticDamageResonance", "Shield Kinetic Damage Resistance", 1.0)
    val shieldExplosiveDamageResonance = double(272, "shieldExplosiveDamageResonance", "Shield Explosive Damage Resistance", 1.0)
    val armorEmDamageResonance = double(267, "armorEmDamageResonance", "Armor EM Damage Resistance", 1.0)
    val armorThermalDamageResonance = double(270, "armorThermalDamageResonance", "Armor Thermal Damage Resistance", 1.0)
    val armorKineticDamageResonance = double(269, "armorKineticDamageResonance", "Armor Kinetic Damage Resistance", 1.0)
    val armorExplosiveDamageResonance = double(268, "armorExplosiveDamageResonance", "Armor Explosive Damage Resistance", 1.0)
    val emDamageResonance = double(113, "emDamageResonance", "Structure EM Damage Resistance", 1.0)
    val thermalDamageResonance = double(110, "thermalDamageResonance", "Structure Thermal Damage Resistance", 1.0)
    val kineticDamageResonance = double(109, "kineticDamageResonance", "Structure Kinetic Damage Resistance", 1.0)
    val explosiveDamageResonance = double(111, "explosiveDamageResonance", "Structure Explosive Damage Resistance", 1.0)
    val shieldResonances = ValueByEnum<DamageType, Attribute<Double>>(listOf(shieldEmDamageResonance, shieldThermalDamageResonance, shieldKineticDamageResonance, shieldExplosiveDamageResonance))
    val armorResonances = ValueByEnum<DamageType, Attribute<Double>>(listOf(armorEmDamageResonance, armorThermalDamageResonance, armorKineticDamageResonance, armorExplosiveDamageResonance))
    val structureResonances = ValueByEnum<DamageType, Attribute<Double>>(listOf(emDamageResonance, thermalDamageResonance, kineticDamageResonance, explosiveDamageResonance))
    val emDamageResistanceBonus = double(984, "emDamageResistanceBonus", "EM Damage Resistance Bonus")
    val thermalDamageResistanceBonus = double(987, "thermalDamageResistanceBonus", "Thermal Damage Resistance Bonus")
    val kineticDamageResistanceBonus = double(986, "kineticDamageResistanceBonus", "Kinetic Damage Resistance Bonus")
    val explosiveDamageResistanceBonus = double(985, "explosiveDamageResistanceBonus", "Explosive Damage Resistance Bonus")
    val shieldCapacityBonus = double(72, "capacityBonus", "Shield Bonus")
    val armorHpBonusAdd = double(1159, "armorHPBonusAdd", "Armor Hitpoint Bonus")
    val shieldHpBoosted = double(68, "shieldBonus", "Shield Bonus")
    val armorHpRepaired = double(84, "armorDamageAmount", "Armor Hitpoints Repaired")
    val structureHpRepaired = double(83, "structureDamageAmount", "Structure Hitpoints Repaired")
    val resistanceShiftAmount = double(1849, "resistanceShiftAmount", "Resistance Shift Amount")

    // Navigation
    val maxVelocity = double(37, "maxVelocity", "Maximum Velocity")
    val agility = double(70, "agility", "Inertia Modifier")
    val warpSpeedMultiplier = double(600, "warpSpeedMultiplier", "Warp Speed Multiplier")
    val signatureRadius = double(552, "signatureRadius", "Signature Radius")
    val speedFactor = double(20, "speedFactor", "Maximum Velocity Bonus")
    val massAddition = double(796, "massAddition", "Mass Addition")
    val signatureRadiusBonus = double(554, "signatureRadiusBonus", "Signature Radius Modifier")
    val warpScrambleStrength = double(105, "warpScrambleStrength", "Warp Disruption Strength")

    // Targeting
    val maxTargetRange = double(76, "maxTargetRange", "Maximum Targeting Range")
    val scanResolution = double(564, "scanResolution", "Scan Resolution")
    val maxLockedTargets = int(192, "maxLockedTargets", "Maximum Locked Targets")
    val scanRadarStrength = double(208, "scanRadarStrength", "RADAR Sensor Strength")
    val scanLadarStrength = double(209, "scanLadarStrength", "Ladar Sensor Strength")
    val scanMagnetometricStrength = double(210, "scanMagnetometricStrength", "Magnetometric Sensor Strength")
    val scanGravimetricStrength = double(211, "scanGravimetricStrength", "Gravimetric Sensor Strength")
    val sensorStrength = ValueByEnum<SensorType, Attribute<Double>>(listOf(scanRadarStrength, scanLadarStrength, scanMagnetometricStrength, scanGravimetricStrength))
    val scanRadarStrengthBonus = double(238, "scanRadarStrengthBonus", "Radar Jammer Strength")
    val scanLadarStrengthBonus = double(239, "scanLadarStrengthBonus", "Ladar Jammer Strength")
    val scanMagnetometricStrengthBonus = double(240, "scanMagnetometricStrengthBonus", "Magnetometric Jammer Strength")
    val scanGravimetricStrengthBonus = double(241, "scanGravimetricStrengthBonus", "Gravimetric Jammer Strength")
    val ecmStrength = ValueByEnum<SensorType, Attribute<Double>>(listOf(scanRadarStrengthBonus, scanLadarStrengthBonus, scanMagnetometricStrengthBonus, scanGravimetricStrengthBonus))
    val maxTargetRangeBonus = double(309, "maxTargetRangeBonus", "Maximum Target Range Bonus")
    val scanResolutionBonus = double(566, "scanResolutionBonus", "Scan Resolution Bonus")

    // Modules
    val power = double(30, "power", "Powergrid Usage")
    val cpu = double(50, "cpu", "CPU Usage")
    val capacitorNeed = double(6, "capacitorNeed", "Activation Cost")
    val duration = double(73, "duration", "Activation Time / Duration")
    val rateOfFire = double(51, "speed", "Rate of Fire")
    val damageMultiplier = double(64, "damageMultiplier", "Damage Modifier", defaultValue = 1.0)
    val maxRange = double(54, "maxRange", "Optimal Range")
    val falloff = double(158, "falloff", "Accuracy Falloff")
    val trackingSpeed = double(160, "trackingSpeed", "Tracking Speed")
    val optimalSigRadius = double(620, "optimalSigRadius", "Optimal Signature Radius")
    val energyNeutralizerAmount = double(97, "energyNeutralizerAmount", "Neutralization Amount")
    val powerTransferAmount = double(90, "powerTransferAmount", "Energy Transferred")
    val accessDifficultyBonus = double(901, "accessDifficultyBonus", "Access Difficulty Bonus")
    val virusCoherence = double(1910, "virusCoherence", "Virus Coherence")
    val decloakTargetingDelay = double(1557, "cloakingTargetingDelay", "Targeting Delay After Decloaking")
    val warfareBuffDuration = double(2535, "buffDuration", "Buff Duration")
    val warfareBuffValue = double(2468, "warfareBuff1Value", "Buff Value")
    val miningAmount = double(77, "miningAmount", "Mining Amount")
    val damageMultiplierBonusPerCycle = double(2733, "damageMultiplierBonusPerCycle", "Damage Multiplier Bonus Per Cycle")
    val damageMultiplierBonusMax = double(2734, "damageMultiplierBonusMax", "Maximum Damage Multiplier Bonus")
    val chargeSize = int(128, "chargeSize", "Charge Size")
    val moduleReactivationDelay = double(669, "moduleReactivationDelay", "Reactivation Delay")
    val maxGroupFitted = int(1544, "maxGroupFitted", "Max Group Fitted")
    val maxRangeBonus = double(351, "maxRangeBonus", "Optimal Range Bonus")
    val falloffBonus = double(349, "falloffBonus", "Falloff Bonus")
    val trackingSpeedBonus = double(767, "trackingSpeedBonus", "Tracking Speed Bonus")
    val missileVelocityBonus = double(547, "missileVelocityBonus", "Missile Velocity Bonus")
    val explosionDelayBonus = double(596, "explosionDelayBonus", "Missile Flight Time Bonus")
    val aoeVelocityBonus = double(847, "aoeVelocityBonus", "Explosion Velocity Bonus")
    val aoeCloudSizeBonus = double(848, "aoeCloudSizeBonus", "Explosion Radius Bonus")
    val damageMultiplierBonus = double(292, "damageMultiplierBonus", "Damage Bonus")
    val rateOfFireBonus = double(204, "speedMultiplier", "Rate of Fire Bonus", defaultValue = 1.0)
    val durationBonus = double(66, "durationBonus", "Duration Bonus")
    val capacitorNeedBonus = double(317, "capNeedBonus", "Capacitor Need Bonus")
    val powerOutputBonus = double(313, "powerEngineeringOutputBonus", "Powergrid Output Bonus")
    val cpuOutputBonus = double(202, "cpuOutputBonus2", "CPU Output Bonus")

    // Charges
    val emDamage = double(114, "emDamage", "EM Damage")
    val thermalDamage = double(118, "thermalDamage", "Thermal Damage")
    val kineticDamage = double(117, "kineticDamage", "Kinetic Damage")
    val explosiveDamage = double(116, "explosiveDamage", "Explosive Damage")
    val damage = ValueByEnum<DamageType, Attribute<Double>>(listOf(emDamage, thermalDamage, kineticDamage, explosiveDamage))
    val explosionDelay = double(281, "explosionDelay", "Maximum Flight Time")
    val aoeCloudSize = double(654, "aoeCloudSize", "Explosion Radius")
    val aoeVelocity = double(653, "aoeVelocity", "Explosion Velocity")
    val aoeDamageReductionFactor = double(1353, "aoeDamageReductionFactor", "Damage Reduction Factor")
    val explosionRange = double(107, "explosionRange", "Explosion Radius")
    val baseScanRange = double(1372, "baseScanRange", "Base Scan Range")
    val baseSensorStrength = double(1371, "baseSensorStrength", "Base Sensor Strength")
    val baseMaxScanDeviation = double(1370, "baseMaxScanDeviation", "Base Maximum Scan Deviation")
    val dotDuration = double(5735, "dotDuration", "Damage Duration")
    val dotMaxDamagePerTick = double(5736, "dotMaxDamagePerTick", "Maximum Damage per Second")
    val dotMaxHpPercentagePerTick = double(5737, "dotMaxHPPercentagePerTick", "Maximum Hull Damage per Second")

    // Drones
    val droneBandwidth = double(1271, "droneBandwidth", "Drone Bandwidth")
    val droneBandwidthUsed = double(1272, "droneBandwidthUsed", "Bandwidth Needed")
    val droneCapacity = double(283, "droneCapacity", "Drone Capacity")
    val droneControlRange = double(458, "droneControlDistance", "Drone Control Range", defaultValue = 57_500.0)
    val maxActiveDrones = int(352, "maxActiveDrones", "Maximum Active Drones")

    // Implants and boosters
    val implantness = int(331, "implantness", "Implant Slot")
    val boosterness = int(1087, "boosterness", "Booster Slot")
    val shieldBoostMultiplier = double(548, "shieldBoostMultiplier", "Shield Boost Bonus")
    val armorDamageAmountBonus = double(895, "armorDamageAmountBonus", "Armor Repair Bonus")
    val capacitorCapacityBonus = double(1079, "capacitorCapacityBonus", "Capacitor Capacity Bonus")
    val rangeSkillBonus = double(1316, "rangeSkillBonus", "Optimal Range Bonus")
    val velocityBonus = double(1076, "velocityBonus", "Maximum Velocity Bonus")
    val boosterShieldCapacityPenalty = double(1528, "boosterShieldCapacityPenalty", "Shield Capacity Penalty")
    val boosterArmorHpPenalty = double(1529, "boosterArmorHPPenalty", "Armor HP Penalty")
    val boosterMaxVelocityPenalty = double(1530, "boosterMaxVelocityPenalty", "Velocity Penalty")
    val boosterTurretOptimalRangePenalty = double(1531, "boosterTurretOptimalRangePenalty", "Turret Optimal Range Penalty")

    // Character
    val pilotSecurityStatus = double(2610, "pilotSecurityStatus", "Pilot Security Status")
}
