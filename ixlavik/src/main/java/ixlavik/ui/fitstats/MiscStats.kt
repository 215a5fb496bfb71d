/*
 * Shows a two-column table of miscellaneous fit stats: signature radius, capacitor, drone control
 * range and fit price. MiscStats reads each value from the Fit, formats it, and hands the rows to
 * StatsTable, with tooltips for the capacitor and price details. The price row depends on
 * fitPriceInfo, which returns null until IxlavikContext has item prices. fitPriceInfo keeps each
 * price category in its own remembered derived state, keyed on the fit and the price source, and
 * then sums the categories into a total.
 */
package ixlavik.ui.fitstats

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asIsk
import eve.data.asSignatureRadius
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.EveItemPrices
import ixlavik.ItemsPriceInfo
import ixlavik.IxlavikContext
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun MiscStats(fit: Fit) {
  val signatureRadius = fit.ship.signatureRadius.value.toDouble()
  val capacitorStability = fit.capacitor.stability
  val capacitorCapacity = fit.capacitor.capacity.value.toDouble()
  val capacitorPeakRechargeRate = fit.capacitor.peakRechargeRate
  val droneControlRange = fit.drones.controlRange.value.toDouble()
  // A resonance of exactly 1.0 produces no tooltip entry; the null is dropped by listOfNotNull in
  // the capacitor tooltip.
  val energyNeutralizationResonance = fit.electronicWarfare.energyNeutralizationResistance.value.toDouble()
  val energyNeutralizationTooltip =
      if (energyNeutralizationResonance != 1.0)
          ValueWithDescription(
              value = energyNeutralizationResonance.resonanceAsResistancePercentageWithPrecisionAtMost(0),
              description = "resistance to energy neutralization"
          ) else null
  // Null while prices are unavailable, which shows as "Fetching…" with an empty tooltip and no
  // footnote.
  val priceInfo = fitPriceInfo(fit)

  // The capacitor's "peak gain" adds the stability's capGain to the peak recharge rate. The
  // subsystems price line appears only when that category is non-null.
  StatsTable(

      columns = 2,

      stats = arrayOf(

          Stat(
              label = "Signature",
              value = signatureRadius.asSignatureRadius(true)
          ),

          Stat(
              label = "Capacitor",
              value = capacitorStability.displayText,
              tooltipValues =
                  listOfNotNull(
                      ValueWithDescription(
                          value = capacitorCapacity.asCapacitorEnergy(),
                          description = "capacity"
                      ),
                      ValueWithDescription(
                          value = (capacitorStability.capGain + capacitorPeakRechargeRate).asCapacitorEnergyPerSecond(),
                          description = "peak gain"
                      ),
                      ValueWithDescription(
                          value = capacitorStability.capDrain.asCapacitorEnergyPerSecond(),
                          description = "average drain"
                      ),
                      ValueWithDescription(
                          value = capacitorPeakRechargeRate.asCapacitorEnergyPerSecond(),
                          description = "peak recharge rate"
                      ),
                      energyNeutralizationTooltip
                  )
          ),

          Stat(
              label = "Drone Control",
              value = droneControlRange.asDistance(true)
          ),

          Stat(
              label = "Fit Price",
              value = priceInfo?.total?.toDisplayString(true) ?: "Fetching…",
              tooltipValues =
                  if (priceInfo == null) listOf()
                  else listOfNotNull(
                      priceDescription(priceInfo.ship, "ship"),
                      priceInfo.subsystems?.let { priceDescription(it, "subsystems") },
                      priceDescription(priceInfo.modules, "modules and rigs"),
                      priceDescription(priceInfo.charges, "charges and scripts"),
                      priceDescription(priceInfo.drones, "drones"),
                      priceDescription(priceInfo.implants, "implants"),
                      priceDescription(priceInfo.boosters, "boosters"),
                      priceDescription(priceInfo.cargo, "cargo")
                  ),
              extraTooltipContent =
                  if (priceInfo != null && (priceInfo.total.priceIsUnknown || priceInfo.total.priceIsOverride))
                      (@Composable {
                        // This lambda is built only when the total is flagged unknown or
                        // overridden; otherwise extraTooltipContent is null.
                        Text(
                            text = buildString {
                              // Each flagged line ends with a newline, and trim() removes the last
                              // one. The footnote is only built when at least one flag is set, so
                              // the text is never empty. maxLines = 2 shows both lines when both
                              // flags are set.
                              if (priceInfo.total.priceIsUnknown) {
                                append("*some prices unknown")
                                append('\n')
                              }
                              if (priceInfo.total.priceIsOverride) {
                                append("†some prices overridden")
                                append('\n')
                              }
                            }.trim(),
                            style = IxlavikTheme.textStyles.footnote,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true
                        )
                      })
                  else null
          )
      )
  )
}


/**
 * The when has no else branch, so a new CapacitorStability subtype will not compile here until it
 * is handled. timeUntilDepleted is scaled by 1000 because millisAsTime takes milliseconds; for
 * example, 90.0 becomes 90000.0.
 */
private val CapacitorStability.displayText: String
  get() = when (this) {

    is CapacitorStability.Stable ->
      "Stable at ${minCapacityRelative.fractionAsPercentage(0)}"

    is CapacitorStability.Unstable ->
      "Lasts ${(timeUntilDepleted * 1000.0).millisAsTime()}"
  }


/**
 * Per-category prices that back the price tooltip. subsystems is nullable because it is null when
 * the fit has no subsystemByKind map.
 */
private data class FitPriceInfo(
    val total: ItemsPriceInfo,
    val ship: ItemsPriceInfo,
    val subsystems: ItemsPriceInfo?,
    val modules: ItemsPriceInfo,
    val charges: ItemsPriceInfo,
    val drones: ItemsPriceInfo,
    val implants: ItemsPriceInfo,
    val boosters: ItemsPriceInfo,
    val cargo: ItemsPriceInfo
)

@Composable
private fun fitPriceInfo(fit: Fit): FitPriceInfo? {

  /**
   * Returns before any remember call, so no price state is created while prices are missing.
   */
  val prices = IxlavikContext.eveItemPrices ?: return null

  /**
   * The ship price is computed directly on every recomposition, not held in a derived state.
   */
  val ship = prices.priceInfoOf(fit.ship)
  /**
   * Yields null when fit.subsystemByKind is null, and the tooltip then leaves out the subsystems
   * line.
   */
  val subsystems by rememberDerivedPriceComputationState(fit, prices) { p -> fit.subsystemByKind?.values?.let { p.priceInfo(it) } }
  val modules by rememberDerivedPriceComputationState(fit, prices) { p -> p.priceInfo(fit.modules) }
  /**
   * Charges are priced from the modules list, using chargesPrice instead of priceInfo.
   */
  val charges by rememberDerivedPriceComputationState(fit, prices) { p -> p.chargesPrice(fit.modules) }
  val drones by rememberDerivedPriceComputationState(fit, prices) { p -> p.priceInfo(fit.drones) }
  val implants by rememberDerivedPriceComputationState(fit, prices) { p -> p.priceInfo(fit.implants) }
  val boosters by rememberDerivedPriceComputationState(fit, prices) { p -> p.priceInfo(fit.boosters) }
  val cargo by rememberDerivedPriceComputationState(fit, prices) { p -> p.priceInfo(fit.cargohold) }
  /**
   * Sums all categories, including the nullable subsystems. MiscStats reads the priceIsUnknown and
   * priceIsOverride flags of this total to decide whether to show the footnote.
   */
  val total = ship + subsystems + modules + charges + drones + implants + boosters + cargo

  /**
   * total is stored next to the parts, so the table value and the tooltip lines come from one
   * computation.
   */
  return FitPriceInfo(
      total = total,
      ship = ship,
      subsystems = subsystems,
      modules = modules,
      charges = charges,
      drones = drones,
      implants = implants,
      boosters = boosters,
      cargo = cargo
  )
}

/**
 * Appends the category's uncertaintySuffix to the description, so each tooltip line carries its
 * own uncertainty marker.
 */
private fun priceDescription(priceInfo: ItemsPriceInfo, description: String): ValueWithDescription =
    ValueWithDescription(
        value = priceInfo.price.asIsk(false),
        description = "$description${priceInfo.uncertaintySuffix}"
    )

/**
 * Remembers a derived state of the given price computation, recreated when the fit or the prices change.
 */
@Composable
private fun <T> rememberDerivedPriceComputationState(fit: Fit, prices: EveItemPrices, computation: (EveItemPrices) -> T): State<T> =
    remember(fit, prices) {
      // derivedStateOf re-runs the computation when snapshot state read inside it changes. The
      // remember keys fit and prices discard the derived state entirely when either object is
      // replaced.
      derivedStateOf {
        computation(prices)
      }
    }
