package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.asHitPoints
import eve.data.millisAsTime
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.Subsystem
import ixlavik.fitting.TacticalMode

/**
 * What one source shows: a value, or the reason it has none (shown as "N/A").
 */
sealed interface ValueOrMissing {
    val text: String
}

data class Value(override val text: String) : ValueOrMissing

data class Missing(override val text: String) : ValueOrMissing

typealias AppliedEffectsByProperty = Map<AttributeProperty<*>, Collection<AppliedEffect>>

/**
 * One line of an effect cell's tooltip (and possibly the cell itself), labelled [description].
 */
abstract class DisplayedEffectSource<T : AffectingItemInfo>(val description: String) {
    /**
     * Null leaves the source out.
     */
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/**
 * A source computed from the effects the item applies, grouped by the property they change.
 */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo, isCellDisplay: Boolean) =
        valueOrMissingText(
            fit = fit,
            appliedEffects = affectingItemInfo.affectingItem.appliedEffectsByTargetProperty(affectingItemInfo.contextEffect),
            isCellDisplay = isCellDisplay,
        )

    @Composable
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: AppliedEffectsByProperty,
        isCellDisplay: Boolean,
    ): ValueOrMissing?
}

/**
 * The item whose effect a row shows. [fit] is the fit being shown; for a remote effect it is the
 * target, not the item's own fit, and [contextEffect] is the remote effect.
 */
sealed class AffectingItemInfo(
    val fit: Fit,
    val affectingItem: EveItem<*>,
    val contextEffect: RemoteEffect? = null,
)

class ModuleInfo(fit: Fit, val module: Module, contextEffect: RemoteEffect? = null) : AffectingItemInfo(fit, module, contextEffect)

class ChargeInfo(fit: Fit, val charge: Charge) : AffectingItemInfo(fit, charge)

class DroneGroupInfo(fit: Fit, val droneGroup: DroneGroup, contextEffect: RemoteEffect? = null) :
    AffectingItemInfo(fit, droneGroup, contextEffect)

class TacticalModeInfo(fit: Fit, val tacticalMode: TacticalMode) : AffectingItemInfo(fit, tacticalMode)

class ImplantInfo(fit: Fit, val implant: Implant) : AffectingItemInfo(fit, implant)

class BoosterInfo(fit: Fit, val booster: Booster) : AffectingItemInfo(fit, booster)

class SubsystemInfo(fit: Fit, val subsystem: Subsystem) : AffectingItemInfo(fit, subsystem)

class EnvironmentInfo(fit: Fit, val environment: Environment) : AffectingItemInfo(fit, environment)

/**
 * A source showing a value of the item itself rather than of its effects.
 */
internal fun <T : AffectingItemInfo> ownValueSource(
    description: String,
    text: (T) -> String?,
): DisplayedEffectSource<T> = object : DisplayedEffectSource<T>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean) =
        text(affectingItemInfo).valueOr(null)
}

val MODULE_ACTIVATION_COST_PROPERTY = ownValueSource<ModuleInfo>("activation cost") {
    it.module.capacitorNeed?.value?.asCapacitorEnergy()
}

val MODULE_DURATION_PROPERTY = ownValueSource<ModuleInfo>("activation duration") {
    it.module.activationDuration?.value?.millisAsTime()
}

val ACTIVE_MODULE_DURATION_PROPERTY = ownValueSource<ModuleInfo>("activation duration") { info ->
    info.module.takeIf { it.state >= Module.State.ACTIVE }?.activationDuration?.value?.millisAsTime()
}

val DRONE_EHP_PROPERTY = ownValueSource<DroneGroupInfo>("EHP of each drone") {
    it.droneGroup.ehp.asHitPoints()
}
