/*
 * Describes a fit as immutable data, the form Codec writes to and reads back from the fits file.
 * Rack lists hold null for empty slots, so slot positions survive a round trip. Remote and damage
 * effects point at other fits by repository id. StoredExtraAttribute carries per-module cycle
 * settings, which applyTo passes to the engine inside a modification scope.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module

/**
 * A fit as kept in the fits file. Items are referred to by their type ids, and other fits by their ids in the
 * repository.
 */
data class StoredFit(
    val shipTypeId: Int,
    val skillSetId: Int? = null,
    val securityStatus: Double? = null,
    val isFlagship: Boolean = false,
    val tacticalMode: StoredTacticalMode? = null,
    val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>? = null,
    val highSlotRack: List<StoredModule?> = emptyList(),
    val medSlotRack: List<StoredModule?> = emptyList(),
    val lowSlotRack: List<StoredModule?> = emptyList(),
    val rigs: List<StoredModule?> = emptyList(),
    val droneGroups: List<StoredDroneGroup> = emptyList(),
    val cargoItems: List<StoredCargoItem> = emptyList(),
    val implants: List<StoredImplant> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val environments: List<StoredEnvironment> = emptyList(),
    val moduleEffects: List<StoredModule> = emptyList(),
    val droneEffects: List<StoredDroneGroup> = emptyList(),
    val incomingDamageEffects: List<StoredDamageEffect> = emptyList(),
    val commandEffects: List<StoredRemoteEffect> = emptyList(),
    val hostileEffects: List<StoredRemoteEffect> = emptyList(),
    val friendlyEffects: List<StoredRemoteEffect> = emptyList(),
) {
    data class StoredTacticalMode(val itemId: Int)

    data class StoredSubsystem(val itemId: Int)

    /**
     * Codec writes each pair as an int followed by a double.
     */
    data class StoredMutation(val mutaplasmidId: Int, val attributeIdsAndValues: List<Pair<Int, Double>>)

    /**
     * state is the only field without a default. chargeId is written behind a presence flag.
     */
    data class StoredModule(
        val itemId: Int,
        val mutation: StoredMutation? = null,
        val chargeId: Int? = null,
        val enabled: Boolean = true,
        val state: Module.State,
        val extraAttributes: List<StoredExtraAttribute> = emptyList(),
    )

    data class StoredDroneGroup(val itemId: Int, val mutation: StoredMutation? = null, val size: Int, val active: Boolean)

    data class StoredCargoItem(val itemId: Int, val amount: Int)

    data class StoredImplant(val itemId: Int, val enabled: Boolean)

    /**
     * Codec writes the active side effects as a counted list of ints.
     */
    data class StoredBooster(val itemId: Int, val enabled: Boolean, val activeSideEffectPenalizedAttributeIds: List<Int>)

    data class StoredEnvironment(val itemId: Int, val enabled: Boolean)

    /**
     * A command, hostile or friendly effect of the fit with id [fitId] on this fit.
     */
    data class StoredRemoteEffect(val fitId: Int, val enabled: Boolean)

    /**
     * Codec tags these kinds as PureDamage 0, Ammo 1, DroneGroup 2 and Fit 3. Its when over this
     * sealed type must be exhaustive, so adding a kind doesn't compile until it gets a tag there.
     */
    sealed interface StoredDamageEffect {
        data class PureDamage(val damageType: DamageType, val damage: Double) : StoredDamageEffect

        data class Ammo(val chargeItemId: Int, val amount: Int) : StoredDamageEffect

        data class DroneGroup(val droneItemId: Int, val amount: Int) : StoredDamageEffect

        data class Fit(val sourceFitId: Int, val amount: Int, val enabled: Boolean) : StoredDamageEffect
    }
}

/**
 * A module setting kept beside its stored state.
 */
sealed interface StoredExtraAttribute {
    /**
     * Codec stores only this number and one flag that is true for spoolup. Any further
     * implementation would be read back as an adaptation setting.
     */
    val cycles: Int

    fun applyTo(scope: FittingEngine.ModificationScope, module: Module)
}

data class SpoolupCyclesExtraAttribute(override val cycles: Int) : StoredExtraAttribute {
    /**
     * setSpoolupCycles is reached through the scope, so this can only run inside a modification.
     */
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = with(scope) { module.setSpoolupCycles(cycles) }

    companion object {
        // The engine caps the cycles at the module's maximum
        val MAX = SpoolupCyclesExtraAttribute(Int.MAX_VALUE)
    }
}

data class AdaptationCyclesExtraAttribute(override val cycles: Int) : StoredExtraAttribute {
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = with(scope) { module.setAdaptationCycles(cycles) }

    companion object {
        /**
         * Module.adaptationCycles coerces its setting into 0..maxAdaptationCycles. With a
         * resistance shift of 6 that maximum is ceil(100 / 6) = 17, so a setting of Int.MAX_VALUE
         * comes out as 17.
         */
        val MAX = AdaptationCyclesExtraAttribute(Int.MAX_VALUE)
    }
}
