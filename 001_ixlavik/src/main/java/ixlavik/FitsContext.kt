package ixlavik

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.mutatedWith

private inline val FitHandle.impl: FitHandleImpl
    get() = this as FitHandleImpl

/**
 * Logs the unknown id to stderr and returns null, so callers can skip the item and go on loading.
 */
private inline fun <T : EveItemType> obtainItemType(
    itemTypeId: Int,
    itemTypeName: String,
    itemById: (Int) -> T?
): T? {
    val itemType = itemById(itemTypeId)
    if (itemType == null) {
        System.err.println("Unknown $itemTypeName type id: $itemTypeId")
        return null
    }
    return itemType
}

/**
 * Loads everything that does not depend on other fits. Effects sourced from other fits are added
 * later by loadEffectsFromDependencyFits, once all fits exist. Returns null only when the ship
 * type is unknown.
 */
private suspend fun StoredFit.loadSelfEffects(fittingEngine: FittingEngine): Fit? {
    val skillSetHandle = skillSetId?.let { IxlavikContext.skillSets.handleByIdOrNull(it) }
    val skillSet = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
    return with(fittingEngine.eveData) {
        fittingEngine.modify {
            fun Fit.setTacticalMode(storedTacticalMode: StoredFit.StoredTacticalMode) {
                val tacticalModeType = obtainItemType(
                    storedTacticalMode.itemId,
                    "tactical mode",
                    this@with::tacticalModeTypeOrNull
                ) ?: return

                setTacticalMode(tacticalModeType)
            }

            fun Fit.setSubsystems(subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>) {
                for (kind in SubsystemType.Kind.values()) {
                    val storedSubsystem = subsystems[kind]
                    // An unknown subsystem id returns from the whole loop, so subsystem kinds
                    // after it are not set.
                    val subsystemType = obtainItemType(
                        storedSubsystem.itemId,
                        "subsystem",
                        this@with::subsystemTypeOrNull
                    ) ?: return

                    setSubsystem(subsystemType)
                }
            }

            fun <T : EveItemType> T.mutatedWith(
                mutation: StoredFit.StoredMutation?,
                mutated: T.(Mutaplasmid, Map<Attribute<*>, Double>) -> T
            ): T {
                // With no stored mutation, the base type itself is returned.
                if (mutation == null) return this

                val mutaplasmid = this@with.mutaplasmid(mutation.mutaplasmidId)
                // If an attribute id appears twice, the last value wins.
                val valueByAttribute = mutation.attributeIdsAndValues.associate { (attrId, value) ->
                    this@with.attributes[attrId] to value
                }
                return this.mutated(mutaplasmid, valueByAttribute)
            }

            fun StoredFit.StoredModule.moduleType(): ModuleType? {
                val baseType = obtainItemType(itemId, "module", this@with::moduleTypeOrNull) ?: return null
                return baseType.mutatedWith(mutation, ModuleType::mutatedWith)
            }

            fun Module.configureFrom(module: StoredFit.StoredModule) {
                val chargeType = module.chargeId?.let { chargeId ->
                    val type = this@with.chargeTypeOrNull(chargeId)
                    if (type == null) {
                        System.err.println("Unknown charge type id: $chargeId")
                    }
                    type
                }
                setEnabled(module.enabled)
                setState(module.state)

                // An unknown charge id is logged and the module is loaded without a charge.
                // Enabled state and module state are still applied.
                if (chargeType != null) setCharge(chargeType)

                var extraAttributes = module.extraAttributes
                // When the module spools up, a stored module with no spool-up entry is loaded at
                // SpoolupCyclesExtraAttribute.MAX. An explicit stored entry is left as it is.
                if (spoolupCycles != null) {
                    if (extraAttributes.none { it is SpoolupCyclesExtraAttribute }) {
                        extraAttributes = extraAttributes + SpoolupCyclesExtraAttribute.MAX
                    }
                }

                // Same rule for adaptation cycles: with no stored entry, the module starts at
                // AdaptationCyclesExtraAttribute.MAX.
                if (adaptationCycles != null) {
                    if (extraAttributes.none { it is AdaptationCyclesExtraAttribute }) {
                        extraAttributes = extraAttributes + AdaptationCyclesExtraAttribute.MAX
                    }
                }

                for (extraAttribute in extraAttributes) {
                    extraAttribute.applyTo(this@modify, this)
                }
            }

            fun Fit.addRack(modules: List<StoredFit.StoredModule?>) {
                // withIndex keeps each module at its stored slot: for [A, null, B], A is fitted at
                // 0 and B at 2, and slot 1 stays empty. Unknown module types leave their slot
                // empty too.
                for (storedModule in modules.withIndex()) {
                    val module = storedModule.value ?: continue
                    val moduleType = module.moduleType() ?: continue
                    fitModule(moduleType, storedModule.index).configureFrom(module)
                }
            }

            fun StoredFit.StoredDroneGroup.droneType(): DroneType? {
                val baseType = obtainItemType(itemId, "drone", this@with::droneTypeOrNull) ?: return null
                return baseType.mutatedWith(mutation, DroneType::mutatedWith)
            }

            fun Fit.addDroneGroup(droneGroup: StoredFit.StoredDroneGroup) {
                val droneType = droneGroup.droneType() ?: return
                addDroneGroup(droneType, droneGroup.size).setActive(droneGroup.active)
            }

            fun Fit.addCargoItem(cargoItem: StoredFit.StoredCargoItem) {
                val itemType = obtainItemType(cargoItem.itemId, "cargo item", this@with::cargoItemTypeOrNull)
                    ?: return

                addCargoItem(itemType, cargoItem.amount)
            }

            fun Fit.addImplant(implant: StoredFit.StoredImplant) {
                val implantType = obtainItemType(implant.itemId, "implant", this@with.implantTypes::getOrNull)
                    ?: return

                fitImplant(implantType).setEnabled(implant.enabled)
            }

            fun Fit.addBooster(booster: StoredFit.StoredBooster) {
                val boosterType = obtainItemType(booster.itemId, "booster", this@with::boosterTypeOrNull)
                    ?: return

                fitBooster(boosterType).also {
                    it.setEnabled(booster.enabled)

                    // Every side effect of the booster type is set explicitly. It is active only
                    // if its penalized attribute id is in the stored list, so with an empty list
                    // all side effects are off.
                    for (sideEffect in it.type.sideEffects) {
                        val active = booster.activeSideEffectPenalizedAttributeIds
                            .contains(sideEffect.penalizedAttribute.id)
                        it.setSideEffectActive(sideEffect, active)
                    }
                }
            }

            fun Fit.addEnvironment(environment: StoredFit.StoredEnvironment) {
                val envType = obtainItemType(environment.itemId, "environment", this@with::environmentTypeOrNull)
                    ?: return

                addEnvironment(envType).setEnabled(environment.enabled)
            }

            fun Fit.addModuleEffect(module: StoredFit.StoredModule) {
                val moduleType = module.moduleType() ?: return
                val effect = addModuleEffect(moduleType)
                // addModuleEffect can return null, in which case the stored state and charge are
                // not applied.
                effect?.let { it.module.configureFrom(module) }
            }

            fun Fit.addDroneEffect(droneGroup: StoredFit.StoredDroneGroup) {
                val droneType = droneGroup.droneType() ?: return
                val droneEffect = addDroneEffect(droneType, droneGroup.size)
                droneEffect.droneGroup.setActive(droneGroup.active)
            }

            fun Fit.addNonFitIncomingDamageEffect(effect: StoredFit.StoredDamageEffect) {
                when (effect) {
                    is StoredFit.StoredDamageEffect.PureDamage -> addDamageEffect(effect.damageType, effect.damage)

                    is StoredFit.StoredDamageEffect.Ammo -> {
                        val chargeType = obtainItemType(
                            effect.chargeItemId,
                            "charge",
                            this@with::chargeTypeOrNull
                        ) ?: return

                        addDamageEffect(effect.amount, chargeType)
                    }

                    is StoredFit.StoredDamageEffect.DroneGroup -> {
                        val droneType = obtainItemType(
                            effect.droneItemId,
                            "drone",
                            this@with::droneTypeOrNull
                        ) ?: return

                        addDamageEffect(effect.amount, droneType)
                    }

                    is StoredFit.StoredDamageEffect.Fit -> {
                        // Fit type, loaded later.
                    }
                }
            }

            // An unknown ship aborts the whole load. Every other unknown item is logged and
            // skipped.
            val shipType = obtainItemType(this@loadSelfEffects.shipTypeId, "ship", this@with::shipTypeOrNull)
                ?: return@modify null
            val fit = newFit(shipType, skillSet)

            // The security status is written only for ships that track it. A missing stored value
            // becomes 0.0.
            if (fit.ship.pilotSecurityStatus != null) {
                fit.ship.setPilotSecurityStatus(
                    this@modify,
                    this@loadSelfEffects.securityStatus?.toDouble() ?: 0.0
                )
            }

            fit.isFlagship = this@loadSelfEffects.isFlagship

            // A stored tactical mode or subsystem set is ignored if the ship type does not support
            // it.
            if (shipType.hasTacticalModes && this@loadSelfEffects.tacticalMode != null) {
                fit.setTacticalMode(this@loadSelfEffects.tacticalMode)
            }
            if (shipType.usesSubsystems && this@loadSelfEffects.subsystems != null) {
                fit.setSubsystems(this@loadSelfEffects.subsystems)
            }

            fit.addRack(this@loadSelfEffects.highSlotRack)
            fit.addRack(this@loadSelfEffects.medSlotRack)
            fit.addRack(this@loadSelfEffects.lowSlotRack)
            fit.addRack(this@loadSelfEffects.rigs)

            for (droneGroup in this@loadSelfEffects.droneGroups) {
                fit.addDroneGroup(droneGroup)
            }

            for (cargoItem in this@loadSelfEffects.cargoItems) {
                fit.addCargoItem(cargoItem)
            }

            for (implant in this@loadSelfEffects.implants) {
                fit.addImplant(implant)
            }

            for (booster in this@loadSelfEffects.boosters) {
                fit.addBooster(booster)
            }

            for (environment in this@loadSelfEffects.environments) {
                fit.addEnvironment(environment)
            }

            for (module in this@loadSelfEffects.moduleEffects) {
                fit.addModuleEffect(module)
            }

            for (droneGroup in this@loadSelfEffects.droneEffects) {
                fit.addDroneEffect(droneGroup)
            }

            for (effect in this@loadSelfEffects.incomingDamageEffects) {
                fit.addNonFitIncomingDamageEffect(effect)
            }

            fit
        }
    }
}

private suspend fun StoredFit.loadEffectsFromDependencyFits(
    fit: Fit,
    fittingEngine: FittingEngine,
    fitById: Map<Int, Fit>
) {
    // With nothing that can reference another fit, no modify call is made. Any incoming damage
    // effect counts here, even ones that never name a fit.
    if (commandEffects.isEmpty() &&
        hostileEffects.isEmpty() &&
        friendlyEffects.isEmpty() &&
        incomingDamageEffects.isEmpty()
    ) return

    fittingEngine.modify {
        for (storedCommandEffect in this@loadEffectsFromDependencyFits.commandEffects) {
            // If a referenced fit is not in fitById, that effect is dropped without a message.
            val commandingFit = fitById[storedCommandEffect.fitId] ?: continue

            val commandEffect = fit.addCommandEffect(commandingFit)
            commandEffect.setEnabled(storedCommandEffect.enabled)
        }

        for (storedHostileEffect in this@loadEffectsFromDependencyFits.hostileEffects) {
            val hostileFit = fitById[storedHostileEffect.fitId] ?: continue

            val hostileEffect = fit.addHostileEffect(hostileFit)
            hostileEffect.setEnabled(storedHostileEffect.enabled)
        }

        for (storedFriendlyEffect in this@loadEffectsFromDependencyFits.friendlyEffects) {
            val friendlyFit = fitById[storedFriendlyEffect.fitId] ?: continue

            val friendlyEffect = fit.addFriendlyEffect(friendlyFit)
            friendlyEffect.setEnabled(storedFriendlyEffect.enabled)
        }

        // The index is the entry's position in the full stored list, non-fit entries included, not
        // a count of fit-sourced entries.
        for ((index, storedIncomingDamageEffect) in this@loadEffectsFromDependencyFits.incomingDamageEffects.withIndex()) {
            if (storedIncomingDamageEffect is StoredFit.StoredDamageEffect.Fit) {
                val damagingFit = fitById[storedIncomingDamageEffect.sourceFitId] ?: continue

                val damageEffect = fit.addDamageEffect(storedIncomingDamageEffect.amount, damagingFit, index)
                damageEffect.setEnabled(storedIncomingDamageEffect.enabled)
            }
        }
    }
}

// Kept in the fit's extras under the "flagship" key
var Fit.isFlagship: Boolean
    get() = extras["flagship"] == true
    /**
     * Only code in this file can set the flag, and it does so while loading.
     */
    private set(value) {
        extras["flagship"] = value
    }
