// Stand-in for the outside eve.data item database library: the database of every item type, with
// only the members that Ixlavik calls. It is built from the small data file in stubs/ by EveData.load().
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

class EveData(
    val itemTypes: List<EveItemType>,
    effects: Collection<Effect>,
    mutaplasmids: Collection<Mutaplasmid>,
    val marketGroups: MarketGroups,
    val pirateImplantSets: List<PirateImplantSet>,
) {
    private val itemTypeById = itemTypes.associateBy { it.itemId }
    private val effectById = effects.associateBy { it.id }
    private val mutaplasmidById = mutaplasmids.associateBy { it.id }
    private val itemTypesByVariationParentTypeId = itemTypes.groupBy { it.variationParentTypeId }

    val attributes: Attributes get() = Attributes

    val shipTypes: List<ShipType> = itemTypes.filterIsInstance<ShipType>()
    val moduleTypes: List<ModuleType> = itemTypes.filterIsInstance<ModuleType>()
    val chargeTypes: List<ChargeType> = itemTypes.filterIsInstance<ChargeType>()
    val droneTypes: List<DroneType> = itemTypes.filterIsInstance<DroneType>()
    val boosterTypes: List<BoosterType> = itemTypes.filterIsInstance<BoosterType>()
    val environmentTypes: List<EnvironmentType> = itemTypes.filterIsInstance<EnvironmentType>()
    val skillTypes: List<SkillType> = itemTypes.filterIsInstance<SkillType>()
    val implantTypes = ImplantTypes(itemTypes.filterIsInstance<ImplantType>())

    private inline fun <reified T : EveItemType> typeOrNull(itemId: Int): T? = itemTypeById[itemId] as? T

    private inline fun <reified T : EveItemType> typeByName(name: String): T =
        itemTypes.firstOrNull { (it is T) && (it.name == name) } as T?
            ?: throw NoSuchElementException("No ${T::class.simpleName} named $name")

    private inline fun <reified T : EveItemType> variations(variationParentTypeId: Int): List<T> =
        itemTypesByVariationParentTypeId[variationParentTypeId].orEmpty().filterIsInstance<T>()

    fun shipType(name: String): ShipType = typeByName(name)

    fun shipType(itemId: Int): ShipType = shipTypeOrNull(itemId) ?: throw NoSuchElementException("No ship with id $itemId")

    fun moduleType(name: String): ModuleType = typeByName(name)

    fun chargeType(name: String): ChargeType = typeByName(name)

    fun shipTypeOrNull(itemId: Int): ShipType? = typeOrNull(itemId)

    fun moduleTypeOrNull(itemId: Int): ModuleType? = typeOrNull(itemId)

    fun chargeTypeOrNull(itemId: Int): ChargeType? = typeOrNull(itemId)

    fun droneTypeOrNull(itemId: Int): DroneType? = typeOrNull(itemId)

    fun boosterTypeOrNull(itemId: Int): BoosterType? = typeOrNull(itemId)

    fun environmentTypeOrNull(itemId: Int): EnvironmentType? = typeOrNull(itemId)

    fun tacticalModeTypeOrNull(itemId: Int): TacticalModeType? = typeOrNull(itemId)

    fun subsystemTypeOrNull(itemId: Int): SubsystemType? = typeOrNull(itemId)

    /**
     * The item types that can be put into a cargohold.
     */
    fun cargoItemTypeOrNull(itemId: Int): EveItemType? =
        itemTypeById[itemId]?.takeUnless { it is TacticalModeType || it is SubsystemType || it is EnvironmentType || it is SkillType }

    fun moduleTypesByVariationParentTypeId(id: Int): List<ModuleType> = variations(id)

    fun droneTypesByVariationParentTypeId(id: Int): List<DroneType> = variations(id)

    fun boosterTypesByVariationParentTypeId(id: Int): List<BoosterType> = variations(id)

    fun environmentTypesByVariationParentTypeId(id: Int): List<EnvironmentType> = variations(id)

    fun droneTypesByMarketGroup(group: MarketGroup): List<DroneType> = droneTypes.filter { it.marketGroup == group }

    fun tacticalModeTypesOrNull(ship: ShipType): ValueByEnum<TacticalModeType.Kind, TacticalModeType>? {
        if (!ship.hasTacticalModes) return null
        val modes = itemTypes.filterIsInstance<TacticalModeType>().filter { it.shipTypeId == ship.itemId }
        return valueByEnum { kind: TacticalModeType.Kind -> modes.first { it.kind == kind } }
    }

    fun tacticalModeTypes(ship: ShipType): ValueByEnum<TacticalModeType.Kind, TacticalModeType> =
        tacticalModeTypesOrNull(ship) ?: throw IllegalArgumentException("$ship has no tactical modes")

    fun subsystemTypes(ship: ShipType): ValueByEnum<SubsystemType.Kind, List<SubsystemType>> {
        val subsystems = itemTypes.filterIsInstance<SubsystemType>().filter { it.shipTypeId == ship.itemId }
        return valueByEnum { kind: SubsystemType.Kind -> subsystems.filter { it.kind == kind } }
    }

    /**
     * The charges that can be loaded into the given module.
     */
    fun chargesForModule(moduleType: ModuleType): List<ChargeType> = chargeTypes.filter {
        (it.groupId in moduleType.chargeGroupIds) && ((moduleType.chargeSize == null) || (it.chargeSize == moduleType.chargeSize))
    }

    fun mutaplasmidsMutating(itemType: EveItemType): Collection<Mutaplasmid> =
        mutaplasmidById.values.filter { itemType.itemId in it.targetTypeIds }

    fun mutaplasmid(id: Int): Mutaplasmid = mutaplasmidById[id] ?: throw NoSuchElementException("No mutaplasmid with id $id")

    fun effectById(id: Int): Effect = effectById[id] ?: throw NoSuchElementException("No effect with id $id")

    class ImplantTypes(private val implantTypes: List<ImplantType>) : List<ImplantType> by implantTypes {
        private val byId = implantTypes.associateBy { it.itemId }

        fun getOrNull(itemId: Int): ImplantType? = byId[itemId]

        fun byVariationParentTypeId(id: Int): List<ImplantType> = implantTypes.filter { it.variationParentTypeId == id }
    }

    class MarketGroups(
        val all: List<MarketGroup>,
        val shipEquipment: MarketGroup,
        val ships: MarketGroup,
        val logistics: MarketGroup,
        val logisticsFrigates: MarketGroup,
        val forceAuxiliaries: MarketGroup,
    ) {
        fun isAncestorOf(ancestor: MarketGroup, group: MarketGroup): Boolean =
            generateSequence(group) { it.parent }.any { it == ancestor }
    }

    companion object
}
