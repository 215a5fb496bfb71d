package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.Attributes
import eve.data.EveData
import eve.data.ModuleType
import eve.data.asCapacitorEnergy
import eve.data.asCpu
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

internal typealias ValueFormatter = (value: Double, withSign: Boolean) -> String

/**
 * Formatters of absolute values and (with `withSign`) of changes, for [AppliedEffectSource].
 */
internal object Formatters {
    // For the formats that have no sign of their own
    private fun signed(format: (Double) -> String): ValueFormatter = { value, withSign ->
        format(value).let { if (withSign && (value > 0)) "+$it" else it }
    }

    val hitPoints: ValueFormatter = { value, withSign -> value.asHitPoints(showPlus = withSign) }
    val capacitorEnergy = signed { it.asCapacitorEnergy() }
    val cpu = signed { it.asCpu(false) }
    val time = signed { it.millisAsTime() }
    val number = signed { it.asMultiplicationFactor().removeSuffix("x") }
    val distance: ValueFormatter = ::asDistance
    val speed: ValueFormatter = ::asSpeed
    val percentage: ValueFormatter = { value, withSign -> asPercentage(value, 1, withSign) }
}

/**
 * Shows the item's applied effects on the property [propertyGetter] picks among those it affects;
 * [missingText] (if any) when it picks none.
 */
class AppliedEffectSource(
    description: String,
    private val propertyGetter: (fit: Fit, affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    private val unmodifiedFormatter: (value: Double, withSign: Boolean) -> String,
    private val missingText: String? = null,
    private val invertMagnitude: Boolean = false,
) : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: AppliedEffectsByProperty,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        val property = propertyGetter(fit, appliedEffects.keys) ?: return missingText?.let(::Missing)
        return effectMagnitudeAsText(
            appliedEffects = appliedEffects[property] ?: return null,
            invertMagnitude = invertMagnitude,
            isCellDisplay = isCellDisplay,
            absoluteValue = { magnitude, relativeValue, _ -> unmodifiedFormatter(magnitude, relativeValue) },
        ).valueOr(null)
    }

    companion object {
        fun fromOptionalProperty(
            propertyGetter: (fit: Fit, affectedProperties: Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
            name: String,
            unmodifiedFormatter: (value: Double, withSign: Boolean) -> String,
            noModulesLabel: String,
        ) = AppliedEffectSource(name, propertyGetter, unmodifiedFormatter, noModulesLabel)
    }
}

/**
 * Ready-made sources, and lookups of the property an item's effects change on the fit's modules or
 * charges. A property getter may be a `Module::x` reference or a `(Module) -> Any?` object.
 */
object CommonEffectSources {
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

    fun anyAffectedModuleProperty(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
        moduleFilter: (EveData, ModuleType) -> Boolean,
        property: (Module) -> Any?,
    ) = anyAffectedProperty(fit.modules.all, affectedProperties, { moduleFilter(IxlavikContext.eveData, it.type) }, property)

    fun anyAffectedChargeProperty(fit: Fit, affectedProperties: Set<AttributeProperty<*>>, property: (Charge) -> Any?) =
        anyAffectedProperty(fit.modules.charges, affectedProperties, property = property)

    /**
     * Any affected damage property of the charge; a missile's damage multiplier.
     */
    internal fun chargeDamage(charge: Charge, affectedProperties: Set<AttributeProperty<*>>) =
        Attributes.damage.values.map(charge::property).firstOrNull { it in affectedProperties }

    private fun source(
        name: String,
        noModulesLabel: String,
        formatter: ValueFormatter,
        propertyGetter: (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    ) = AppliedEffectSource.fromOptionalProperty(propertyGetter, name, formatter, noModulesLabel)

    fun filteredCapacitorNeed(name: String, noModulesLabel: String, moduleFilter: (EveData, ModuleType) -> Boolean) =
        source(name, noModulesLabel, Formatters.capacitorEnergy) { fit, properties ->
            anyAffectedModuleProperty(fit, properties, moduleFilter, capacitorNeedProperty)
        }

    fun cpuNeed(name: String, noModulesLabel: String) = source(name, noModulesLabel, Formatters.cpu) { fit, properties ->
        anyAffectedModuleProperty(fit, properties, cpuNeedProperty)
    }

    fun filteredModuleDuration(name: String, noModulesLabel: String, moduleFilter: (EveData, ModuleType) -> Boolean) =
        source(name, noModulesLabel, Formatters.time) { fit, properties ->
            anyAffectedModuleProperty(fit, properties, moduleFilter, filteredModuleDurationProperty)
        }

    fun turretDamage(name: String) = source("$name damage", "No ${name}s fitted", Formatters.number) { fit, properties ->
        anyAffectedModuleProperty(fit, properties, Module::damageMultiplier)
    }

    fun missileDamage(name: String, noModulesLabel: String) = source(name, noModulesLabel, Formatters.number) { fit, properties ->
        anyAffectedChargeProperty(fit, properties) { chargeDamage(it, properties) }
    }
}
