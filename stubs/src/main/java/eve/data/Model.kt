// Stand-in for the outside eve.data item database library: the item, attribute and effect model,
// with only the members that Ixlavik calls.
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * An item attribute. [T] is the kind of value it holds; every value is kept as a Double.
 */
class Attribute<T : Any>(
    val id: Int,
    val name: String,
    val displayName: String,
    val defaultValue: Double,
    val isStackable: Boolean,
) {
    override fun toString() = name
}

/**
 * Changes [modifiedAttribute] of the items selected by [affectee] (and, if given, [groupId] or
 * [skillTypeId]) by the value of [modifyingAttribute] of the item holding the effect.
 */
class AttributeModifier(
    val modifiedAttribute: Attribute<*>,
    val modifyingAttribute: Attribute<*>,
    val operation: Operation,
    val affectee: Affectee,
    val groupId: Int? = null,
    val skillTypeId: Int? = null,
) {
    enum class Operation {
        PRE_MULTIPLY,
        POST_MULTIPLY,
        ADD,
        SUBTRACT,
        ADD_PERCENT,
        MULTIPLY_PERCENT,
        POST_DIVIDE,
        SET,
        SET_MAX_ABS,
        COERCE_AT_LEAST,
        COERCE_AT_MOST,
        NONE,
        UNHANDLED,
    }

    /**
     * Which items a modifier changes, relative to the item holding the effect.
     */
    enum class Affectee {
        SELF,       // The item itself
        SHIP,       // The ship of the fit holding the item
        CHARGE,     // The charge loaded into the module holding the effect
        LAUNCHER,   // The module holding the charge with the effect
        MODULES,    // Every module fitted to the ship
        DRONES,     // Every drone group of the fit
        CHARGES,    // Every charge loaded into the fit's modules
        TARGET,     // The ship of the fit the effect is projected on (hostile or friendly)
        FLEET,      // The ship of every fit receiving a command burst
        TARGET_MODULES, // Every module of the fit the effect is projected on (e.g. tracking disruptors)
        TARGET_CHARGES, // Every charge loaded into the modules of that fit (e.g. guidance disruptors)
    }
}

class Effect(
    val id: Int,
    val name: String,
    val category: Category,
    val modifiers: List<AttributeModifier>,
) {
    enum class Category {
        PASSIVE,    // Applies whenever the item is present and enabled
        ONLINE,     // Applies while the module is at least online
        ACTIVE,     // Applies while the module is active
        OVERLOAD,   // Applies while the module is overloaded
    }

    override fun toString() = name
}

class MarketGroup(
    val id: Int,
    val name: String,
    val parent: MarketGroup?,
) {
    val children = mutableListOf<MarketGroup>()
    val itemTypes = mutableListOf<EveItemType>()

    override fun toString() = name
}

enum class DamageType(val displayName: String) {
    EM("EM"),
    THERMAL("Thermal"),
    KINETIC("Kinetic"),
    EXPLOSIVE("Explosive");

    val displayNameLowercase: String
        get() = if (this == EM) displayName else displayName.lowercase()
}

class DamagePattern(private val damageByType: ValueByEnum<DamageType, Double>) {
    constructor(em: Double, thermal: Double, kinetic: Double, explosive: Double) :
        this(ValueByEnum(listOf(em, thermal, kinetic, explosive)))

    operator fun get(damageType: DamageType): Double = damageByType[damageType]

    val totalDamage: Double
        get() = damageByType.values.sum()

    val primaryDamageType: DamageType?
        get() = if (totalDamage == 0.0) null else DamageType.entries.maxBy { this[it] }

    fun normalize(): DamagePattern {
        val total = totalDamage
        return if (total == 0.0) this else DamagePattern(valueByEnum { damageType: DamageType -> this[damageType] / total })
    }

    override fun equals(other: Any?) = other is DamagePattern && other.damageByType == damageByType

    override fun hashCode() = damageByType.hashCode()

    companion object {
        val NONE = DamagePattern(0.0, 0.0, 0.0, 0.0)
        val UNIFORM = DamagePattern(0.25, 0.25, 0.25, 0.25)
    }
}

fun DamagePattern?.uniformIfNullOrNone(): DamagePattern =
    if ((this == null) || (totalDamage == 0.0)) DamagePattern.UNIFORM else this

enum class SensorType(val displayName: String) {
    RADAR("Radar"),
    LADAR("Ladar"),
    MAGNETOMETRIC("Magnetometric"),
    GRAVIMETRIC("Gravimetric"),
}

enum class ModuleSlotType {
    HIGH,
    MEDIUM,
    LOW,
    RIG,
}

/**
 * Turns one of [targetTypeIds] into a mutated item, each of whose [attributeRanges] is multiplied by
 * a factor within its range.
 */
class Mutaplasmid(
    val id: Int,
    val name: String,
    val targetTypeIds: Set<Int>,
    val attributeRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
) {
    override fun toString() = name
}

class Mutation(
    val mutaplasmid: Mutaplasmid,
    val baseType: EveItemType,
)

class PirateImplantSet(
    val displayName: String,
    val implantTypes: Collection<ImplantType>,
)

/**
 * The properties every item type has.
 */
data class ItemProperties(
    val itemId: Int,
    val name: String,
    val groupId: Int,
    val groupName: String,
    val marketGroup: MarketGroup?,
    val variationParentTypeId: Int,
    val metaGroupId: Int?,
    val metaLevel: Int?,
    val description: String,
    val attributeValues: Map<Attribute<*>, Double>,
    val effects: List<Effect>,
    val requiredSkillIds: Set<Int>,
    val mutation: Mutation? = null,
) {
    fun mutated(mutation: Mutation, attributeValues: Map<Attribute<*>, Double>) = copy(
        name = "Mutated ${mutation.baseType.name}",
        marketGroup = null,
        attributeValues = this.attributeValues + attributeValues,
        mutation = mutation,
    )
}

sealed class EveItemType(val properties: ItemProperties) {
    val itemId: Int get() = properties.itemId
    val name: String get() = properties.name
    val groupId: Int get() = properties.groupId
    val groupName: String get() = properties.groupName
    val marketGroup: MarketGroup? get() = properties.marketGroup
    val variationParentTypeId: Int get() = properties.variationParentTypeId
    val metaGroupId: Int? get() = properties.metaGroupId
    val metaLevel: Int? get() = properties.metaLevel
    val description: String get() = properties.description
    val attributeValues: Map<Attribute<*>, Double> get() = properties.attributeValues
    val effects: List<Effect> get() = properties.effects
    val mutation: Mutation? get() = properties.mutation

    fun hasAttribute(attribute: Attribute<*>) = attribute in properties.attributeValues

    fun attributeValue(attribute: Attribute<*>): Double =
        properties.attributeValues[attribute] ?: attribute.defaultValue

    fun isSkillRequired(skillTypeId: Int) = skillTypeId in properties.requiredSkillIds

    override fun toString() = name
}

class ShipType(
    properties: ItemProperties,
    val hasTacticalModes: Boolean,
    val usesSubsystems: Boolean,
) : EveItemType(properties)

class ModuleType(
    properties: ItemProperties,
    val slotType: ModuleSlotType,
    val chargeGroupIds: Set<Int>,
    val chargeSize: Int?,
) : EveItemType(properties) {
    val isRig: Boolean get() = slotType == ModuleSlotType.RIG
    val powerNeed: Double get() = attributeValue(Attributes.power)
    val cpuNeed: Double get() = attributeValue(Attributes.cpu)
    val capacitorNeed: Double get() = attributeValue(Attributes.capacitorNeed)
}

class ChargeType(
    properties: ItemProperties,
    val chargeSize: Int?,
) : EveItemType(properties)

class DroneType(
    properties: ItemProperties,
) : EveItemType(properties) {
    val bandwidthUsed: Double get() = attributeValue(Attributes.droneBandwidthUsed)
    val volume: Double get() = attributeValue(Attributes.volume)

    /**
     * The damage of one volley of one drone, by damage type; null for drones that do no damage.
     */
    val damagePattern: DamagePattern?
        get() = DamagePattern(valueByEnum { damageType: DamageType -> attributeValue(Attributes.damage[damageType]) })
            .takeIf { it.totalDamage > 0.0 }
}

class ImplantType(
    properties: ItemProperties,
    val slot: Int,
) : EveItemType(properties)

class BoosterType(
    properties: ItemProperties,
    val slot: Int,
    val sideEffects: List<SideEffect>,
) : EveItemType(properties) {
    /**
     * A side effect that, when active, changes [penalizedAttribute] by the booster's
     * [penaltyAttribute] value (a percentage).
     */
    class SideEffect(
        val penalizedAttribute: Attribute<*>,
        val penaltyAttribute: Attribute<*>,
        val affectee: AttributeModifier.Affectee,
        val skillTypeId: Int?,
    )
}

class SubsystemType(
    properties: ItemProperties,
    val kind: Kind,
    val shipTypeId: Int,
) : EveItemType(properties) {
    enum class Kind(val displayName: String) {
        CORE("Core"),
        DEFENSIVE("Defensive"),
        OFFENSIVE("Offensive"),
        PROPULSION("Propulsion"),
    }
}

class TacticalModeType(
    properties: ItemProperties,
    val kind: Kind,
    val shipTypeId: Int,
) : EveItemType(properties) {
    enum class Kind(val displayName: String) {
        DEFENSE("Defense"),
        SHARPSHOOTER("Sharpshooter"),
        PROPULSION("Propulsion"),
    }
}

class EnvironmentType(
    properties: ItemProperties,
) : EveItemType(properties)

/**
 * Other items, e.g. in the cargohold.
 */
class MiscItemType(
    properties: ItemProperties,
) : EveItemType(properties)

/**
 * A skill; the magnitudes of its effects' modifiers are per trained level.
 */
class SkillType(
    properties: ItemProperties,
) : EveItemType(properties)
