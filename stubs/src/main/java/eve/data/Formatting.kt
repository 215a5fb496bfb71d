// Stand-in for the outside eve.data item database library: the formatting of values for display.
package eve.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The value with [decimals] decimals and thousands separators; a leading `+` if [withSign] and positive.
 */
private fun Double.format(decimals: Int, withSign: Boolean = false): String {
    val value = if (abs(this) < 0.5 / 10.0.pow(decimals)) 0.0 else this
    return (if (withSign && (value > 0)) "+" else "") + String.format(Locale.ROOT, "%,.${decimals}f", value)
}

/**
 * The value with k (thousands) or M (millions), for compact display.
 */
private fun Double.abbreviated(withSign: Boolean = false) = when {
    abs(this) >= 1e6 -> (this / 1e6).format(2, withSign) + "M"
    abs(this) >= 1e4 -> (this / 1e3).format(1, withSign) + "k"
    else -> format(0, withSign)
}

private fun String.withUnit(withUnits: Boolean, unit: String) = if (withUnits) "$this $unit" else this

fun Double.asHitPoints(
    withUnits: Boolean = true,
    prefix: Boolean = false,
    hideZero: Boolean = false,
    abbreviate: Boolean = prefix,
    showPlus: Boolean = false,
): String = if (hideZero && (this == 0.0)) "" else
    (if (abbreviate) abbreviated(showPlus) else format(0, showPlus)).withUnit(withUnits, "HP")

fun Double.asHitpointsPerSecond(withUnits: Boolean = true, prefix: Boolean = false): String =
    (if (prefix) abbreviated() else format(1)).withUnit(withUnits, "HP/s")

/**
 * A resist factor: by how much the damage taken is divided.
 */
fun Double.asResistFactor(): String = format(2) + "x"

fun Double.asMultiplicationFactor(): String = format(2).trimEnd('0').trimEnd('.') + "x"

fun Double.asDps(withUnits: Boolean = true): String = format(1).withUnit(withUnits, "DPS")

fun Double.asCpu(round: Boolean): String = format(if (round) 0 else 2) + " tf"

fun Double.asPower(round: Boolean): String = format(if (round) 0 else 2) + " MW"

fun Double.asSignatureRadius(withUnits: Boolean = true): String = format(0).withUnit(withUnits, "m")

fun Double.asCapacitorEnergy(): String = format(if (abs(this) < 100) 1 else 0) + " GJ"

fun Double.asCapacitorEnergyPerSecond(): String = format(2) + " GJ/s"

@JvmName("distance")
fun Double.asDistance(withUnits: Boolean = true): String =
    if (withUnits) asDistance(this) else format(0)

/**
 * A distance in meters, shown in km from 10 km on.
 */
fun asDistance(value: Double, withSign: Boolean = false): String =
    if (abs(value) >= 10_000) (value / 1000).format(1, withSign) + " km" else value.format(0, withSign) + " m"

fun asSpeed(value: Double, withSign: Boolean = false): String =
    value.format(if (abs(value) < 10) 1 else 0, withSign) + " m/s"

fun Double.asIsk(withUnits: Boolean = true): String = format(if (abs(this) < 100) 2 else 0).withUnit(withUnits, "ISK")

fun asPercentage(percentage: Double, precision: Int, withSign: Boolean = false): String =
    percentage.format(precision, withSign) + "%"

/**
 * One decimal when the percentage is closer to zero than [limit], none otherwise.
 */
fun asPercentageWithTenthsIfBelow(percentage: Double, limit: Int, withSign: Boolean = false): String =
    asPercentage(percentage, if (abs(percentage) < limit) 1 else 0, withSign)

fun fractionAsPercentage(fraction: Double, precision: Int, withSign: Boolean = false): String =
    asPercentage(fraction * 100, precision, withSign)

@JvmName("fractionAsPercentageOfReceiver")
fun Double.fractionAsPercentage(precision: Int, withSign: Boolean = false): String =
    fractionAsPercentage(this, precision, withSign)

fun fractionAsPercentageWithTenthsIfBelow(fraction: Double, limit: Int, withSign: Boolean = false): String =
    asPercentageWithTenthsIfBelow(fraction * 100, limit, withSign)

/**
 * A duration given in milliseconds, e.g. "4.5s" or "2m 5s".
 */
fun Double.millisAsTime(): String {
    if (this < 10_000) return (this / 1000).format(1) + "s"
    val seconds = (this / 1000).roundToLong()
    return listOf(seconds / 3600 to "h", seconds % 3600 / 60 to "m", seconds % 60 to "s")
        .dropWhile { it.first == 0L }
        .joinToString(" ") { "${it.first}${it.second}" }
}

/**
 * The resistance (1 - resonance) as a percentage with at most [precision] decimals.
 */
fun Double.resonanceAsResistancePercentageWithPrecisionAtMost(precision: Int): String =
    ((1 - this) * 100).format(precision).let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it } + "%"
