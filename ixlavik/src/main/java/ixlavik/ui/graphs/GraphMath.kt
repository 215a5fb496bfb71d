package ixlavik.ui.graphs

import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

// The game's formulas behind the graphs; distances in m, times in s, speeds in m/s.

/** The share of an effect that applies at [distance]. */
fun rangeFactor(distance: Double, optimal: Double, falloff: Double): Double = when {
    distance <= optimal -> 1.0
    falloff <= 0 -> 0.0
    else -> 0.5.pow(((distance - optimal) / falloff).pow(2))
}

/** A turret's chance to hit a target of [signatureRadius] moving across the line of fire at [velocity]. */
fun turretHitChance(
    distance: Double,
    optimal: Double,
    falloff: Double,
    tracking: Double,
    signatureResolution: Double,
    signatureRadius: Double,
    velocity: Double,
): Double {
    // At no distance, no angle: taken as no angular velocity
    val angularVelocity = if ((velocity == 0.0) || (distance == 0.0)) 0.0 else velocity / distance
    return 0.5.pow((angularVelocity * signatureResolution / (tracking * signatureRadius)).pow(2)) *
        rangeFactor(distance, optimal, falloff)
}

/** A turret's average damage multiplier at hit [chance]; 1% of the rolls are wrecking hits of 3x. */
fun turretDamageFactor(chance: Double): Double =
    if (chance < 0.01) 3 * chance else (chance * chance + 0.98 * chance + 0.0501) / 2

fun missileDamageFactor(
    explosionRadius: Double,
    explosionVelocity: Double,
    damageReductionFactor: Double,
    signatureRadius: Double,
    velocity: Double,
): Double {
    val signatureFactor = signatureRadius / explosionRadius
    val velocityFactor = if (velocity <= 0) 1.0 else (signatureFactor * explosionVelocity / velocity).pow(damageReductionFactor)
    return minOf(1.0, signatureFactor, velocityFactor)
}

/** The combined change, in %, of one attribute by signed [percentages], with the stacking penalty. */
fun stackedPercentage(percentages: List<Double>): Double =
    100 * (percentages.sortedByDescending { abs(it) }.foldIndexed(1.0) { i, product, percentage ->
        product * (1 + percentage / 100 * exp(-(i / 2.67).pow(2)))
    } - 1)

fun ecmJamChance(strengths: List<Double>, sensorStrength: Double): Double =
    1 - strengths.fold(1.0) { notJammed, strength -> notJammed * (1 - minOf(1.0, strength / sensorStrength)) }

/** The level of a capacitor or shield [time] after it was empty, and its regeneration at [level]. */
fun rechargeLevel(capacity: Double, rechargeTime: Double, time: Double): Double =
    capacity * (1 - exp(-5 * time / rechargeTime)).pow(2)

fun rechargeRate(capacity: Double, rechargeTime: Double, level: Double): Double =
    10 * capacity / rechargeTime * (sqrt(level / capacity) - level / capacity)

/** The speed of a ship, and the distance it travels, [time] after it starts from a stop. */
fun speedAt(maxVelocity: Double, mass: Double, agility: Double, time: Double): Double =
    maxVelocity * (1 - exp(-time * 1e6 / (mass * agility)))

fun distanceTravelled(maxVelocity: Double, mass: Double, agility: Double, time: Double): Double {
    val k = mass * agility / 1e6
    return maxVelocity * (time - k * (1 - exp(-time / k)))
}

fun lockTime(scanResolution: Double, signatureRadius: Double): Double = 40_000 / (scanResolution * asinh(signatureRadius).pow(2))
