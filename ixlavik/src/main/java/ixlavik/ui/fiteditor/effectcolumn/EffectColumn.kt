/*
 * Turns the effects that fitted items apply into cell text with a tooltip for an effect column,
 * and turns stacked modifier magnitudes into text. displayedEffect is the core: it evaluates
 * display sources against an AffectingItemInfo, adds extra rows for modules and drone groups,
 * picks the cell value and wraps the result in a TextAndTooltip. The with* wrappers only decide
 * whether the main source also appears as a tooltip row. On the magnitude path, operation() checks
 * that all effects share one operation, cumulative combines their magnitudes, invert can mirror
 * the result, and effectMagnitudeAsText formats it for that operation; the range and list variants
 * join several such texts.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import eve.data.AttributeModifier.Operation as ModifierOperation
import eve.data.asPercentage
import eve.data.asPercentageWithTenthsIfBelow
import eve.data.fractionAsPercentage
import eve.data.fractionAsPercentageWithTenthsIfBelow
import kotlin.math.abs
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.RemoteEffect
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Narrow no-break spaces around a pipe, so that joined values stay on one line and sit close
 * together.
 */
const val MULTIPLE_VALUES_SEPARATOR = "\u202F|\u202F"

/**
 * A non-null receiver becomes a Value; otherwise the given Missing is returned unchanged, and it
 * may itself be null.
 */
fun String?.valueOr(missing: Missing?): ValueOrMissing? {
    return if (this != null) {
        Value(this)
    } else {
        missing
    }
}

/**
 * The result is remembered per receiver and contextEffect pair. Because of the filter, the default
 * null contextEffect selects only effects whose contextEffect is null, not all effects.
 */
@Composable
fun EveItem<*>.appliedEffectsByTargetProperty(
    contextEffect: RemoteEffect? = null,
) = remember(
    this,
    contextEffect,
) {
    // derivedStateOf re-runs the grouping when snapshot state read in it changes, and only then;
    // the lists keep appliedEffects order within each target property.
    derivedStateOf {
        appliedEffects
            .filter { it.contextEffect == contextEffect }
            .groupBy { it.targetProperty }
    }
}.value

/**
 * Builds a source that ignores the fit, the info and the cell flag, and always yields its fixed
 * text as a Value; withCellText relies on this.
 */
fun <T : AffectingItemInfo> immediateEffectSource(
    text: String,
    description: String = "",
) = object : DisplayedEffectSource<T>(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: T,
        isCellDisplay: Boolean,
    ) = Value(text)
}

/**
 * Always evaluates against the info's own fit, so callers cannot pass a different one.
 */
@Composable
private fun <T : AffectingItemInfo> displayedEffectValueOrMissing(
    source: DisplayedEffectSource<in T>,
    info: T,
    isCellDisplay: Boolean,
): ValueOrMissing? =
    source.valueOrMissingText(
        fit = info.fit,
        affectingItemInfo = info,
        isCellDisplay = isCellDisplay,
    )

/**
 * The casts are unchecked because the shared property sources are declared for one concrete info
 * type, while T is only known here through the `is` checks.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : AffectingItemInfo> T.displayedEffect(
    mainSource: DisplayedEffectSource<in T>?,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    allSourcesMissingText: String?,
    showApproximateValuesNote: Boolean = false,
): TextAndTooltip? {
    val fullTooltipSources = when (this) {
        is ModuleInfo -> buildList(tooltipSources.size + 2) {
            addAll(tooltipSources)
            // The activation cost row is added only when the info is being shown for the module's
            // own fit and the module has a capacitor need.
            if (fit == module.fit && module.capacitorNeed != null) {
                add(MODULE_ACTIVATION_COST_PROPERTY as DisplayedEffectSource<T>)
            }

            // A duration row is added only when the caller listed neither duration source, so the
            // tooltip never shows two duration rows.
            if (tooltipSources.contains(MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>).not()) {
                if (tooltipSources.contains(ACTIVE_MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>).not()) {
                    add(ACTIVE_MODULE_DURATION_PROPERTY as DisplayedEffectSource<T>)
                }
            }
        }

        is DroneGroupInfo -> buildList(tooltipSources.size + 1) {
            addAll(tooltipSources)
            // The EHP row is added only when the drone group belongs to the fit being shown.
            if (fit == droneGroup.fit) {
                add(DRONE_EHP_PROPERTY as DisplayedEffectSource<T>)
            }
        }

        else -> tooltipSources
    }

    // Each source is evaluated once in tooltip form. The map is keyed by source, so a source
    // listed twice is evaluated once.
    val tooltipValueOrMissingBySource = fullTooltipSources.associateWith { source ->
        displayedEffectValueOrMissing(
            source = source,
            info = this,
            isCellDisplay = false,
        )
    }

    // Only Value results become rows, in source order; Missing and null sources add nothing to the
    // tooltip.
    val tooltipValuesWithDescription = fullTooltipSources.mapNotNull { source ->
        when (val valueOrMissing = tooltipValueOrMissingBySource[source]) {
            is Value -> ValueWithDescription(
                value = valueOrMissing.text,
                description = source.description,
            )

            else -> null
        }
    }

    // Only the caller's own sources are searched here, not the module or drone rows added above. A
    // source is chosen by its tooltip result, then evaluated again in cell form; if that second
    // result is null, the search moves on.
    val cellValueOrMissing = if (mainSource == null) {
        // Get first non-missing tooltip source as replacement for missing text
        var tooltipValuePromotedToMain: ValueOrMissing? = null
        for (source in tooltipSources) {
            val valueOrMissing = tooltipValueOrMissingBySource[source]
            if (valueOrMissing is Value) {
                tooltipValuePromotedToMain =
                    displayedEffectValueOrMissing(
                        source = source,
                        info = this,
                        isCellDisplay = true,
                    )
                if (tooltipValuePromotedToMain != null)
                    break
            }
        }

        // With an empty source list, all() is true, so the whole display is null. The same happens
        // when every source yields null. If at least one source yields Missing but none yields a
        // Value, the cell becomes Missing(allSourcesMissingText), or null if no such text was
        // given.
        val allTooltipsAreNull = tooltipSources.all { tooltipValueOrMissingBySource[it] == null }

        when {
            allTooltipsAreNull -> return null

            else -> tooltipValuePromotedToMain
                ?: allSourcesMissingText
                    ?.let { Missing(it) }
        }
    } else {
        displayedEffectValueOrMissing(
            source = mainSource,
            info = this,
            isCellDisplay = true,
        )
    }

    return when (cellValueOrMissing) {
        null -> null

        is Missing -> {
            // The text is captured as a local so that the tooltip lambda does not refer to the
            // smart-cast value.
            val missingText = cellValueOrMissing.text
            // A Missing cell always reads "N/A" in the warning colour, and its tooltip holds only
            // the missing text, not the table.
            TextAndTooltip(
                text = "N/A",
                textColour = IxlavikTheme.colors.base().warningContent,
                tooltip = { Text(missingText) },
                maxWidth = null,
            )
        }

        is Value -> TextAndTooltip(
            text = cellValueOrMissing.text,
            tooltip = when {
                // With no Value rows there is no tooltip at all, so the approximate-values note is
                // never shown alone.
                tooltipValuesWithDescription.isEmpty() -> null

                else -> {
                    {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(
                                space = IxlavikTheme.spacing.small,
                            ),
                        ) {
                            ValueWithDescriptionTable(
                                values = tooltipValuesWithDescription,
                            )
                            if (showApproximateValuesNote) {
                                val style = IxlavikTheme.textStyles.footnote
                                Text(
                                    text = "*values are approximate",
                                    style = style,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Accepts sources as varargs and forwards them to the list overload.
 */
@Composable
fun <T : AffectingItemInfo> T.withMergedMainSource(
    mainSource: DisplayedEffectSource<in T>,
    vararg tooltipSources: DisplayedEffectSource<in T>,
): TextAndTooltip? = withMergedMainSource(
    mainSource = mainSource,
    tooltipSources = tooltipSources.toList(),
)

/**
 * The main source is added as the first tooltip row as well, so its tooltip form heads the table.
 * The approximate-values note is always off here.
 */
@Composable
fun <T : AffectingItemInfo> T.withMergedMainSource(
    mainSource: DisplayedEffectSource<in T>,
    tooltipSources: List<DisplayedEffectSource<in T>>,
): TextAndTooltip? = displayedEffect(
    mainSource = mainSource,
    tooltipSources = buildList {
        add(mainSource)
        addAll(tooltipSources)
    },
    allSourcesMissingText = null,
)

/**
 * The vararg form cannot turn on the approximate-values note; only the list overload passes it
 * through.
 */
@Composable
fun <T : AffectingItemInfo> T.withSeparateMainSource(
    mainSource: DisplayedEffectSource<in T>,
    vararg tooltipSources: DisplayedEffectSource<in T>,
): TextAndTooltip? = withSeparateMainSource(
    mainSource = mainSource,
    tooltipSources = tooltipSources.toList(),
)

/**
 * The main source fills only the cell and is not added to the tooltip rows, unless the caller
 * lists it among tooltipSources.
 */
@Composable
fun <T : AffectingItemInfo> T.withSeparateMainSource(
    mainSource: DisplayedEffectSource<in T>,
    tooltipSources: List<DisplayedEffectSource<in T>>,
    showApproximateValuesNote: Boolean = false,
): TextAndTooltip? = displayedEffect(
    mainSource = mainSource,
    tooltipSources = tooltipSources.toList(),
    allSourcesMissingText = null,
    showApproximateValuesNote = showApproximateValuesNote,
)

/**
 * With no main source, the cell shows the first source that yields a Value, and every source may
 * also appear in the tooltip.
 */
@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(
    allSourcesMissingText: String? = null,
    sources: List<DisplayedEffectSource<in T>>,
): TextAndTooltip? = displayedEffect(
    mainSource = null,
    tooltipSources = sources,
    allSourcesMissingText = allSourcesMissingText,
)

@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(
    allSourcesMissingText: String? = null,
    vararg sources: DisplayedEffectSource<in T>,
): TextAndTooltip? = withoutMainSource(
    allSourcesMissingText = allSourcesMissingText,
    sources = sources.toList(),
)

/**
 * The spread operator is needed so that the vararg array reaches the vararg overload as separate
 * arguments.
 */
@Composable
fun <T : AffectingItemInfo> T.withoutMainSource(
    vararg sources: DisplayedEffectSource<in T>,
): TextAndTooltip? = withoutMainSource(allSourcesMissingText = null, sources = *sources)

/**
 * Because the immediate source always yields a Value, this never returns null and never shows
 * "N/A".
 */
@Composable
fun <T : AffectingItemInfo> T.withCellText(
    text: String,
    vararg tooltipSources: DisplayedEffectSource<in T>,
): TextAndTooltip? = displayedEffect(
    mainSource = immediateEffectSource(
        text = text,
    ),
    tooltipSources = tooltipSources.toList(),
    allSourcesMissingText = null,
)

/**
 * Example: [ADD, ADD] gives ADD, while [ADD, POST_MULTIPLY] gives null, so no combined magnitude
 * or text is produced.
 */
fun Collection<AppliedEffect>.operation(): ModifierOperation? {
    if (isEmpty()) return null

    val firstOperation = first().operation

    // If we have multiple different operations, a "cumulative" operation is pretty much impossible to define
    if (any { it.operation != firstOperation }) return null

    return firstOperation
}

private fun Collection<Double>.cumulative(operation: ModifierOperation): Double? {
    // maxBy/max/min throw on an empty collection
    if (isEmpty()) return null

    // A lone value is returned as-is.
    if (size == 1) return first()

    // Each branch combines the magnitudes the way the operation stacks. Multipliers 1.1 and 1.2
    // give 1.32. ADD and SUBTRACT simply sum, since each keeps its own sign in formatting.
    return when (operation) {
        ModifierOperation.PRE_MULTIPLY, ModifierOperation.POST_MULTIPLY,
            -> fold(1.0) { acc, p -> acc * p }

        ModifierOperation.ADD, ModifierOperation.SUBTRACT -> sum()
        // Percentages compound: 10 and 20 give 100 * (1.1 * 1.2 - 1) = 32.
        ModifierOperation.ADD_PERCENT -> 100 * (fold(1.0) { acc, p -> acc * (1.0 + p / 100) } - 1.0)
        // 110 and 120 fold to 1.1, then 1.32, which times 100 gives 132.
        ModifierOperation.MULTIPLY_PERCENT -> fold(1.0) { acc, p -> (acc * p / 100) } * 100
        // Dividing by 2 and then by 4 is dividing by 8, so the divisors multiply.
        ModifierOperation.POST_DIVIDE -> fold(1.0) { acc, p -> acc * p }
        // Only the last value counts, so the order of the effects decides the result.
        ModifierOperation.SET -> last()
        // The bound that the engine ends with, sign kept
        ModifierOperation.SET_MAX_ABS -> maxBy { abs(it) }
        // The highest lower bound and the lowest upper bound are the ones that bind.
        ModifierOperation.COERCE_AT_LEAST -> max()
        ModifierOperation.COERCE_AT_MOST -> min()
        ModifierOperation.NONE, ModifierOperation.UNHANDLED -> null
    }
}

/**
 * Mirrors a magnitude so that its formatted change flips sign. A multiplier of 0.9 becomes 1.1, so
 * -10% reads +10%. 90 becomes 110 under MULTIPLY_PERCENT. Dividing by 2 becomes dividing by 2/3,
 * so the shown change goes from -50% to +50%. SET maps 0.3 to 0.7.
 */
fun Double.invert(operation: ModifierOperation): Double = when (operation) {
    ModifierOperation.PRE_MULTIPLY, ModifierOperation.POST_MULTIPLY -> 2 - this
    ModifierOperation.ADD, ModifierOperation.SUBTRACT -> -this
    ModifierOperation.ADD_PERCENT -> -this
    ModifierOperation.MULTIPLY_PERCENT -> 200 - this
    ModifierOperation.POST_DIVIDE -> this / (2 * this - 1)
    ModifierOperation.SET -> 1 - this
    // Bounds have no mirror value, so callers must not ask to invert effects that use these
    // operations.
    ModifierOperation.SET_MAX_ABS,
    ModifierOperation.COERCE_AT_LEAST,
    ModifierOperation.COERCE_AT_MOST,
    -> throw IllegalArgumentException("$operation operation can't be inverted")

    ModifierOperation.NONE, ModifierOperation.UNHANDLED -> this
}

/**
 * Returns null for empty input or for mixed operations. Effects with a null magnitude are skipped,
 * and if none has a magnitude, cumulative returns null. Inversion is applied after combining, and
 * it throws for the bound operations.
 */
fun cumulativeMagnitude(
    appliedEffects: Collection<AppliedEffect>,
    invertMagnitude: Boolean,
): Double? {
    val operation = appliedEffects.operation() ?: return null
    val magnitudes = appliedEffects.mapNotNull { it.magnitude }
    return magnitudes
        .cumulative(operation)
        ?.let {
            if (invertMagnitude) it.invert(operation)
            else it
        }
}

@Composable
fun effectMagnitudeAsText(
    appliedEffects: Collection<AppliedEffect>,
    invertMagnitude: Boolean,
    isCellDisplay: Boolean,
    absoluteValue: (magnitude: Double, relativeValue: Boolean, isCellDisplay: Boolean) -> String?,
): String? {
    // The operation is read here as well, because the formatter needs it; cumulativeMagnitude only
    // returns the number.
    val operation = appliedEffects.operation() ?: return null
    return cumulativeMagnitude(
        appliedEffects = appliedEffects,
        invertMagnitude = invertMagnitude,
    )?.let { effectMagnitudeAsText(it, operation, isCellDisplay, absoluteValue) }
}

/**
 * Takes a fraction of change, for example 0.15 for +15%.
 */
fun Double.fractionText(
    isCellDisplay: Boolean,
    withSign: Boolean = true,
) = if (isCellDisplay) {
    fractionAsPercentageWithTenthsIfBelow(
        fraction = this,
        limit = 10,
        withSign = withSign,
    )
} else {
    // 1.5 (150%) shows no decimals, while 0.123 shows one.
    val precision = if (abs(this) >= 1) 0 else 1
    fractionAsPercentage(
        fraction = this,
        precision = precision,
        withSign = withSign,
    )
}

/**
 * Takes a value that is already a percentage, so the cutoff for dropping decimals is 100 rather
 * than 1.
 */
private fun Double.percentageText(
    isCellDisplay: Boolean,
    withSign: Boolean = true,
) = if (isCellDisplay) {
    asPercentageWithTenthsIfBelow(
        percentage = this,
        limit = 10,
        withSign = withSign,
    )
} else {
    val precision = if (abs(this) >= 100) 0 else 1
    asPercentage(
        percentage = this,
        precision = precision,
        withSign = withSign,
    )
}

/**
 * withSign affects only the percentage forms; the absoluteValue callback decides its own sign. Its
 * second argument is true when the magnitude is a change rather than a final value.
 */
fun effectMagnitudeAsText(
    magnitude: Double,
    operation: ModifierOperation,
    isCellDisplay: Boolean,
    absoluteValue: (magnitude: Double, relativeValue: Boolean, isCellDisplay: Boolean) -> String?,
    withSign: Boolean = true,
): String? = when {
    // A zero magnitude means no text, except for SET and SET_MAX_ABS, where the value 0 is itself
    // the result.
    operation != ModifierOperation.SET
        && operation != ModifierOperation.SET_MAX_ABS
        && magnitude == 0.0
    -> null

    else -> when (operation) {
        // A multiplier of 1.15 is shown as a change of 0.15.
        ModifierOperation.PRE_MULTIPLY, ModifierOperation.POST_MULTIPLY ->
            (magnitude - 1).fractionText(isCellDisplay, withSign)

        ModifierOperation.ADD -> absoluteValue(magnitude, true, isCellDisplay)
        // SUBTRACT passes the negated magnitude, so 5 is shown as a change of -5.
        ModifierOperation.SUBTRACT -> absoluteValue(-magnitude, true, isCellDisplay)
        ModifierOperation.ADD_PERCENT -> magnitude.percentageText(isCellDisplay, withSign)
        // 85 is shown as -15, a change from the neutral 100.
        ModifierOperation.MULTIPLY_PERCENT -> (magnitude - 100).percentageText(isCellDisplay, withSign)
        // A divisor of 2 is shown as 1/2 - 1 = -0.5.
        ModifierOperation.POST_DIVIDE -> (1 / magnitude - 1).fractionText(isCellDisplay, withSign)
        ModifierOperation.SET,
        ModifierOperation.SET_MAX_ABS,
        ModifierOperation.COERCE_AT_LEAST,
        ModifierOperation.COERCE_AT_MOST,
        -> absoluteValue(magnitude, false, isCellDisplay)

        ModifierOperation.NONE, ModifierOperation.UNHANDLED -> null
    }
}

/**
 * The min text is cut at its first '%', and the max text loses any leading signs, before they are
 * joined with an en dash. If the formatter gives "+10%" and "+20%", the result is "+10–20%". If
 * either side gives null, the whole result is null.
 */
fun effectMagnitudeRangeAsText(
    minMagnitude: Double,
    maxMagnitude: Double,
    operation: ModifierOperation,
    isCellDisplay: Boolean,
    absoluteValue: (magnitude: Double, relativeValue: Boolean, isCellDisplay: Boolean) -> String?,
): String? {
    if (minMagnitude != 0.0 && minMagnitude != maxMagnitude) {
        return effectMagnitudeAsText(
            magnitude = minMagnitude,
            operation = operation,
            isCellDisplay,
            absoluteValue,
        )?.takeWhile { it != '%' }?.let { first ->
            effectMagnitudeAsText(
                magnitude = maxMagnitude,
                operation = operation,
                isCellDisplay,
                absoluteValue,
            )?.trimStart('+', '-')
                ?.let { second -> "$first–$second" }
        }
    }
    // When min is zero or equals max, only max is shown.
    return effectMagnitudeAsText(
        magnitude = maxMagnitude,
        operation = operation,
        isCellDisplay,
        absoluteValue,
    )
}

/**
 * A null text becomes "0", so the list keeps one entry for each magnitude.
 */
fun effectMagnitudeListAsText(
    magnitudes: List<Double>,
    operation: ModifierOperation,
    isCellDisplay: Boolean,
    absoluteValue: (magnitude: Double, relativeValue: Boolean, isCellDisplay: Boolean) -> String?,
): String {
    val texts = magnitudes.map {
        effectMagnitudeAsText(
            magnitude = it,
            operation = operation,
            isCellDisplay,
            absoluteValue,
        ) ?: "0"
    }.toMutableList()
    // Only the first entry keeps its sign. The range is empty for one or zero items.
    for (i in 1..texts.lastIndex) {
        texts[i] = texts[i].trimStart('+', '-')
    }
    // Only the last entry keeps its '%' and anything after it. With percentage texts, [10, 20, 30]
    // gives "+10 | 20 | 30%".
    for (i in 0 until texts.lastIndex) {
        texts[i] = texts[i].takeWhile { it != '%' }
    }
    return texts.joinToString(
        separator = MULTIPLE_VALUES_SEPARATOR,
    )
}

/**
 * Unlike fractionText, the sign is off by default, and the non-cell form always uses one decimal.
 */
fun Double.asStandardPercentageNullIfZero(
    isCellDisplay: Boolean,
    withSign: Boolean = false,
): String? = when {
    this == 0.0 -> null
    isCellDisplay -> asPercentageWithTenthsIfBelow(
        percentage = this,
        limit = 10,
        withSign = withSign,
    )

    else -> asPercentage(
        percentage = this,
        precision = 1,
        withSign = withSign,
    )
}

/**
 * Same formatting as asStandardPercentageNullIfZero, but zero is formatted instead of giving null.
 */
fun Double.asStandardPercentage(
    isCellDisplay: Boolean,
    withSign: Boolean = false,
) =
    if (isCellDisplay) {
        asPercentageWithTenthsIfBelow(
            percentage = this,
            limit = 10,
            withSign = withSign,
        )
    } else {
        asPercentage(
            percentage = this,
            precision = 1,
            withSign = withSign,
        )
    }
