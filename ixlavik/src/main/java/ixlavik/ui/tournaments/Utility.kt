/*
 * Defines a fixed set of utility-module categories. Each category pairs a display label with a
 * predicate that decides from EveData lookups whether a given module type belongs to it. A caller
 * can run a module through each entry's matcher to sort it into one or more categories.
 */
package ixlavik.ui.tournaments

import eve.data.EveData
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.typeid.ecmSensorType
import eve.data.typeid.isEcm
import eve.data.typeid.isGuidanceDisruptor
import eve.data.typeid.isRemoteSensorBooster
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isRemoteTrackingComputer
import eve.data.typeid.isStasisGrappler
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTrackingDisruptor
import eve.data.typeid.isWarpDisruptionFieldGenerator
import eve.data.typeid.isWarpDisruptor
import eve.data.typeid.isWarpScrambler

/**
 * The matcher receives the game data and a module type and returns true when the module fits this
 * category. Entries can be plain function references or lambdas.
 */
enum class Utility(val displayName: String, val matcher: (EveData, ModuleType) -> Boolean) {
    ARMOR_COMMAND_BURST("Armor Burst", ::armorCommandBurstMatcher),
    SHIELD_COMMAND_BURST("Shield Burst", ::shieldCommandBurstMatcher),
    SKIRMISH_COMMAND_BURST("Skirmish Burst", ::skirmishCommandBurstMatcher),
    INFORMATION_COMMAND_BURST("Information Burst", ::informationCommandBurstMatcher),
    /**
     * This entry ORs two checks, so a warp disruption field generator is counted under the
     * scrambler category rather than getting its own entry.
     */
    WARP_SCRAMBLER("Scrambler or WDFG", { eveData, moduleType -> eveData.isWarpScrambler(moduleType) || eveData.isWarpDisruptionFieldGenerator(moduleType) }),
    WARP_DISRUPTOR("Warp disruptor", EveData::isWarpDisruptor),
    WEBIFIER("Web or Grappler", { eveData, moduleType -> eveData.isStasisWebifier(moduleType) || eveData.isStasisGrappler(moduleType) }),
    TARGET_PAINTER("Target Painter", EveData::isTargetPainter),
    REMOTE_SENSOR_DAMPENERS("Remote Sensor Dampener", EveData::isRemoteSensorDampener),
    TRACKING_DISRUPTOR("Tracking Disruptor", { eveData, moduleType -> eveData.isTrackingDisruptor(moduleType) }),
    GUIDANCE_DISRUPTOR("Guidance Disruptor", { eveData, moduleType -> eveData.isGuidanceDisruptor(moduleType) }),
    /**
     * Each typed ECM entry needs both isEcm and an exact sensor-type match, and builds its label
     * from that sensor type's displayName. For example, a radar ECM matches here and not in the
     * other ECM entries.
     */
    ECM_RADAR("${SensorType.RADAR.displayName} ECM", { eveData, moduleType -> eveData.isEcm(moduleType) && eveData.ecmSensorType(moduleType) == SensorType.RADAR }),
    ECM_MAGNETOMETRIC("${SensorType.MAGNETOMETRIC.displayName} ECM", { eveData, moduleType -> eveData.isEcm(moduleType) && eveData.ecmSensorType(moduleType) == SensorType.MAGNETOMETRIC }),
    ECM_GRAVIMETRIC("${SensorType.GRAVIMETRIC.displayName} ECM", { eveData, moduleType -> eveData.isEcm(moduleType) && eveData.ecmSensorType(moduleType) == SensorType.GRAVIMETRIC }),
    ECM_LADAR("${SensorType.LADAR.displayName} ECM", { eveData, moduleType -> eveData.isEcm(moduleType) && eveData.ecmSensorType(moduleType) == SensorType.LADAR }),
    /**
     * An ECM whose ecmSensorType is null matches only this entry, so it never counts toward the
     * four sensor-specific ECM categories above.
     */
    ECM_MULTISPECTRAL("Multispectral ECM", { eveData, moduleType -> eveData.isEcm(moduleType) && eveData.ecmSensorType(moduleType) == null }),
    REMOTE_SENSOR_BOOSTER("Remote Sensor Booster", EveData::isRemoteSensorBooster),
    REMOTE_TRACKING_COMPUTER("Remote Tracking Computer", EveData::isRemoteTrackingComputer)
}
