/*
 * Builds effect-column sources that show how an item's applied effects change one property of a
 * fit. Each source pairs a property lookup with a formatter. Formatters turns raw magnitudes into
 * text, optionally with a leading plus. AppliedEffectSource asks its PropertyGetter which of the
 * affected properties to show, then formats the effects on that property. CommonEffectSources
 * supplies getters that scan the fit's modules or charges for the first property in the affected
 * set, plus factories for common sources. When a getter finds nothing, the source shows its
 * missing text, or no line at all if it has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.Attributes
import eve.data.EveData
import eve.data.ModuleType
import eve.data.asCapacitorEnergy
import eve.data.asDistance
import eve.data.asHitPoints
import eve.data.asMultiplicationFactor
import eve.data.asPercentage
import eve.data.asSpeed
import eve.data.millisAsTime
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * AppliedEffectSource passes the effect's relativeValue flag as withSign, so only relative changes
 * get a sign.
 */
typealias ValueFormatter = (value: Double, withSign: Boolean) -> String

/**
 * Returns null when no fitted item has a matching property; the source then falls back to its
 * missing text.
 */
typealias PropertyGetter = (fit: Fit, affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?

internal object Formatters {
    // For the formats that have no sign of their own
    private fun signed(format: (Double) -> String): ValueFormatter = { value, withSign ->
        format(value).let { if (withSign && (value > 0)) "+$it" else it }
    }

    // asHitPoints handles the plus itself through showPlus, so it is not wrapped in signed.
    val hitPoints: ValueFormatter = { value, withSign -> value.asHitPoints(showPlus = withSign) }
    // signed prefixes "+" only when withSign is set and the value is strictly positive; zero and
    // negative values keep the format's own text.
    val capacitorEnergy = signed { it.asCapacitorEnergy() }
    val time = signed { it.millisAsTime() }
    // removeSuffix drops an "x" only at the very end; text without one is kept unchanged.
    val number = signed { it.asMultiplicationFactor().removeSuffix("x") }
    val distance: ValueFormatter = ::asDistance
    val speed: ValueFormatter = ::asSpeed
    val percentage: ValueFormatter = { value, withSign -> asPercentage(value, 1, withSign) }
}

/** The item's effects on the property [propertyGetter] picks among those it affects, else [missingText]. */
class AppliedEffectSource(
    description: String,
    private val propertyGetter: PropertyGetter,
    private val unmodifiedFormatter: ValueFormatter,
    private val missingText: String? = null,
) : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, appliedEffects: AppliedEffectsByProperty, isCellDisplay: Boolean): ValueOrMissing? {
        // With no missingText the source returns null, which leaves its line out of the tooltip
        // instead of showing "N/A".
        val property = propertyGetter(fit, appliedEffects.keys) ?: return missingText?.let(::Missing)
        // If the chosen property has no entry among the applied effects, the result is null, not
        // Missing.
        return effectMagnitudeAsText(appliedEffects[property] ?: return null, false, isCellDisplay) { magnitude, relativeValue, _ ->
            unmodifiedFormatter(magnitude, relativeValue)
        }.valueOr(null)
    }

    companion object {
        /**
         * Identical to the constructor, except that the label is required, so these sources always
         * show missing text when nothing is fitted.
         */
        fun fromOptionalProperty(
            propertyGetter: PropertyGetter,
            name: String,
            unmodifiedFormatter: ValueFormatter,
            noModulesLabel: String,
        ) = AppliedEffectSource(name, propertyGetter, unmodifiedFormatter, noModulesLabel)
    }
}

/** Ready-made sources, and lookups (by a `Module::x` or `(Module) -> Any?` getter) of affected properties. */
object CommonEffectSources {
    /**
     * Walks items in order and returns the first item's property that is in the affected set and
     * whose item passes filter; membership is checked before the filter. Example: if the first
     * module yields null and the second yields an affected property, the second module's property
     * is returned. property must return an AttributeProperty or null, because any other value
     * fails the cast.
     */
    internal fun <I : EveItem<*>> anyAffectedProperty(
        items: Iterable<I>,
        affectedProperties: Set<AttributeProperty<*>>,
        filter: (I) -> Boolean = { true },
        property: (I) -> Any?,
    ) = items.firstNotNullOfOrNull { item ->
        (property(item) as AttributeProperty<*>?)?.takeIf { (it in affectedProperties) && filter(item) }
    }

    fun anyAffectedModuleProperty(fit: Fit, affectedProperties: Set<AttributeProperty<*>>, property: (Module) -> Any?) =
        anyAffectedProperty(fit.modules.all, affectedProperties, property = property)

    /**
     * The filter reads the global eve data when it runs, and receives only the module's type.
     */
    fun anyAffectedModuleProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        moduleFilter: (EveData, ModuleType) -> Boolean,
        property: (Module) -> Any?,
    ) = anyAffectedProperty(fit.modules.all, affectedProperties, { moduleFilter(IxlavikContext.eveData, it.type) }, property)

    /**
     * Only charges loaded in modules are searched.
     */
    fun anyAffectedChargeProperty(fit: Fit, affectedProperties: Set<AttributeProperty<*>>, property: (Charge) -> Any?) =
        anyAffectedProperty(fit.modules.charges, affectedProperties, property = property)

    // Any affected damage of a charge; the missiles' damage multiplier
    internal fun anyAffectedChargeDamage(fit: Fit, affectedProperties: Set<AttributeProperty<*>>) = anyAffectedChargeProperty(fit, affectedProperties) {
        // Damage attributes are tried in the order of Attributes.damage, and the first one that is
        // affected is returned for that charge.
        Attributes.damage.values.map(it::property).firstOrNull { property -> property in affectedProperties }
    }

    fun filteredCapacitorNeed(name: String, noModulesLabel: String, moduleFilter: (EveData, ModuleType) -> Boolean) =
        AppliedEffectSource(name, { fit, p -> anyAffectedModuleProperty(fit, p, moduleFilter, capacitorNeedProperty) }, Formatters.capacitorEnergy, noModulesLabel)

    fun cpuNeed(name: String, noModulesLabel: String) =
        AppliedEffectSource(name, { fit, p -> anyAffectedModuleProperty(fit, p, cpuNeedProperty) }, Formatters.number, noModulesLabel)

    fun filteredModuleDuration(name: String, noModulesLabel: String, moduleFilter: (EveData, ModuleType) -> Boolean) =
        AppliedEffectSource(name, { fit, p -> anyAffectedModuleProperty(fit, p, moduleFilter, filteredModuleDurationProperty) }, Formatters.time, noModulesLabel)

    /**
     * For example, name "laser" gives "laser damage", and "No lasers fitted" when no module's
     * damage multiplier is affected.
     */
    fun turretDamage(name: String) =
        AppliedEffectSource("$name damage", { fit, p -> anyAffectedModuleProperty(fit, p, Module::damageMultiplier) }, Formatters.number, "No ${name}s fitted")

    /**
     * Looks only at loaded charges, so launchers without charges show the label.
     */
    fun missileDamage(name: String, noModulesLabel: String) =
        AppliedEffectSource(name, ::anyAffectedChargeDamage, Formatters.number, noModulesLabel)
}
