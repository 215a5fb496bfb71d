package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.asHitPoints
import eve.data.millisAsTime
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.TacticalMode

/** What a source shows: a value, or why there is none (shown as "N/A"). */
sealed class ValueOrMissing(val text: String)

class Value(text: String) : ValueOrMissing(text)

class Missing(text: String) : ValueOrMissing(text)

typealias AppliedEffectsByProperty = Map<AttributeProperty<*>, Collection<AppliedEffect>>

/** One line of an effect cell's tooltip, and possibly the cell itself; a null value leaves it out. */
abstract class DisplayedEffectSource<T : AffectingItemInfo>(val description: String) {
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/** A source computed from the effects the item applies, by the property they change. */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo, isCellDisplay: Boolean) =
        valueOrMissingText(fit, affectingItemInfo.affectingItem.appliedEffectsByTargetProperty(affectingItemInfo.contextEffect), isCellDisplay)

    @Composable
    abstract fun valueOrMissingText(fit: Fit, appliedEffects: AppliedEffectsByProperty, isCellDisplay: Boolean): ValueOrMissing?
}

/** The item whose effect a row shows on [fit]; for a remote effect ([contextEffect]) not its own fit. */
sealed class AffectingItemInfo(val fit: Fit, val affectingItem: EveItem<*>, val contextEffect: RemoteEffect? = null)

class ModuleInfo(fit: Fit, val module: Module, contextEffect: RemoteEffect? = null) : AffectingItemInfo(fit, module, contextEffect)

class DroneGroupInfo(fit: Fit, val droneGroup: DroneGroup, contextEffect: RemoteEffect? = null) :
    AffectingItemInfo(fit, droneGroup, contextEffect)

class TacticalModeInfo(fit: Fit, val tacticalMode: TacticalMode) : AffectingItemInfo(fit, tacticalMode)

// A charge, implant, booster, subsystem or environment
class ItemInfo(fit: Fit, item: EveItem<*>) : AffectingItemInfo(fit, item)

internal fun <T : AffectingItemInfo> ownValueSource(description: String, text: (T) -> String?): DisplayedEffectSource<T> =
    object : DisplayedEffectSource<T>(description) {
        @Composable
        override fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean) = text(affectingItemInfo).valueOr(null)
    }

val MODULE_ACTIVATION_COST_PROPERTY = ownValueSource<ModuleInfo>("activation cost") { it.module.capacitorNeed?.value?.asCapacitorEnergy() }

val MODULE_DURATION_PROPERTY = ownValueSource<ModuleInfo>("activation duration") { it.module.activationDuration?.value?.millisAsTime() }

val ACTIVE_MODULE_DURATION_PROPERTY = ownValueSource<ModuleInfo>("activation duration") { info ->
    info.module.takeIf { it.state >= Module.State.ACTIVE }?.activationDuration?.value?.millisAsTime()
}

val DRONE_EHP_PROPERTY = ownValueSource<DroneGroupInfo>("EHP of each drone") { it.droneGroup.ehp.asHitPoints() }
