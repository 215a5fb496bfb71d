// Stand-in for the outside eve.data item database library (package eve.data.typeid): what kind an
// item is, decided from the item groups, attributes and names of the data file.
@file:Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")

package eve.data.typeid

import eve.data.Attributes
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType

fun isJackdaw(ship: ShipType) = ship.name == "Jackdaw"

fun isSvipul(ship: ShipType) = ship.name == "Svipul"

fun isConfessor(ship: ShipType) = ship.name == "Confessor"

fun isHecate(ship: ShipType) = ship.name == "Hecate"

fun isSkua(ship: ShipType) = ship.name == "Skua"

fun isAnhinga(ship: ShipType) = ship.name == "Anhinga"

fun EveData.isCombatDrone(drone: DroneType) = drone.groupId == 100

fun EveData.isMiningDrone(drone: DroneType) = drone.groupId == 101

fun EveData.isTargetPaintingDrone(drone: DroneType) = drone.hasAttribute(Attributes.signatureRadiusBonus)

fun EveData.isStasisWebifyingDrone(drone: DroneType) = drone.hasAttribute(Attributes.speedFactor)

fun EveData.isSensorDampeningDrone(drone: DroneType) = drone.hasAttribute(Attributes.maxTargetRangeBonus)

fun EveData.isTrackingDisruptingDrone(drone: DroneType) = drone.hasAttribute(Attributes.trackingSpeedBonus)

fun EveData.isEnergyNeutralizerDrone(drone: DroneType) = drone.hasAttribute(Attributes.energyNeutralizerAmount)

fun EveData.isEcmDrone(drone: DroneType) = jammedSensorTypes(drone).isNotEmpty()

fun EveData.isShieldMaintenanceBot(drone: DroneType) = drone.hasAttribute(Attributes.shieldHpBoosted)

fun EveData.isArmorMaintenanceBot(drone: DroneType) = drone.hasAttribute(Attributes.armorHpRepaired)

fun EveData.isHullMaintenanceBot(drone: DroneType) = drone.hasAttribute(Attributes.structureHpRepaired)

fun EveData.isWormhole(environment: EnvironmentType) = environment.groupId == 1975

fun EveData.isMetaliminalStorm(environment: EnvironmentType) = environment.groupId == 1976

fun EveData.isAbyssalStorm(environment: EnvironmentType) = environment.groupId == 1977

fun EveData.isWarpScrambler(module: ModuleType) = (module.groupId == 52) && (module.attributeValue(Attributes.warpScrambleStrength) >= 2)

fun EveData.isWarpDisruptor(module: ModuleType) = (module.groupId == 52) && !isWarpScrambler(module)

fun EveData.isWarpDisruptionFieldGenerator(module: ModuleType) = module.groupId == 899

fun EveData.isStasisWebifier(module: ModuleType) = module.groupId == 65

fun EveData.isStasisGrappler(module: ModuleType) = module.groupId == 1672

fun EveData.isTrackingDisruptor(module: ModuleType) = (module.groupId == 291) && module.hasAttribute(Attributes.trackingSpeedBonus)

fun EveData.isGuidanceDisruptor(module: ModuleType) = (module.groupId == 291) && module.hasAttribute(Attributes.aoeVelocityBonus)

fun EveData.isTargetPainter(module: ModuleType) = module.groupId == 379

fun EveData.isRemoteSensorDampener(module: ModuleType) = module.groupId == 208

fun EveData.isRemoteSensorBooster(module: ModuleType) = module.groupId == 290

fun EveData.isRemoteTrackingComputer(module: ModuleType) = module.groupId == 209

fun EveData.isEcm(module: ModuleType) = module.groupId == 201

/**
 * The one sensor type the ECM module jams; null for a multispectral one.
 */
fun EveData.ecmSensorType(module: ModuleType): SensorType? = jammedSensorTypes(module).singleOrNull()

private fun jammedSensorTypes(item: EveItemType) = SensorType.entries.filter { item.attributeValue(Attributes.ecmStrength[it]) > 0 }

fun isWarpScramblerOrDisruptor(eveData: EveData, moduleType: ModuleType) = moduleType.groupId == 52

fun isShieldBoosterInclAncillary(eveData: EveData, moduleType: ModuleType) = moduleType.groupId in listOf(40, 1156)

fun isRemoteCapacitorTransmitter(eveData: EveData, moduleType: ModuleType) = moduleType.groupId == 67

fun isRemoteShieldBoosterInclAncillary(eveData: EveData, moduleType: ModuleType) = moduleType.groupId in listOf(41, 1698)

fun isRemoteArmorRepairerInclAncillaryAndMutadaptive(eveData: EveData, moduleType: ModuleType) =
    moduleType.groupId in listOf(325, 1699, 2008)
