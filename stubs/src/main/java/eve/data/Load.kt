// Stand-in for the outside eve.data item database library: builds EveData from the small data file
// stubs/src/main/resources/eve/data/eve-data.txt, whose format its first lines describe.
package eve.data

import eve.data.AttributeModifier.Affectee
import eve.data.AttributeModifier.Operation

private val OPERATIONS = "pre post add sub pct mpct div set abs least most none unh".split(' ')

private class Line(val tag: String, val id: String, val name: String, val tokens: List<String>, val description: String)

fun EveData.Companion.load(): EveData {
    val lines = EveData::class.java.getResource("/eve/data/eve-data.txt")!!.readText().lines()
        .filter { it.isNotBlank() && !it.startsWith('#') }
        .map {
            val parts = it.split('|')
            val head = parts[0].trim().split(' ', limit = 3)
            Line(head[0], head[1], head.getOrElse(2) { "" }, parts[1].split(' ').filter(String::isNotEmpty), parts.getOrElse(2) { "" })
        }
    val templates = mutableMapOf<String, List<String>>()
    fun expand(tokens: List<String>) = tokens.flatMap { if (it[0] == '@') templates.getValue(it.drop(1)) else listOf(it) }
    val effects = mutableMapOf<Int, Effect>()
    val marketGroups = mutableMapOf<Int, MarketGroup>()
    val groups = mutableMapOf<Int, Line>()
    val mutaplasmids = mutableListOf<Mutaplasmid>()
    val items = mutableListOf<Line>()
    for (line in lines) {
        val id = line.id.toIntOrNull() ?: 0
        when (line.tag) {
            "A" -> Attributes.register(id, line.name, line.tokens.firstOrNull()?.toDouble() ?: 0.0)
            "T" -> templates[line.id] = expand(line.tokens)
            "E" -> effects[id] = Effect(id, line.name, Effect.Category.entries["POAH".indexOf(line.tokens[0])], line.tokens.drop(1).flatMap {
                val p = it.split(':')
                val byAttributes = p[2].split(',')
                val filter = p.getOrNull(4)
                p[0].split(',').mapIndexed { i, attribute ->
                    AttributeModifier(
                        modifiedAttribute = Attributes[attribute.toInt()],
                        modifyingAttribute = Attributes[byAttributes.getOrElse(i) { byAttributes[0] }.ifEmpty { attribute }.toInt()],
                        operation = Operation.entries[OPERATIONS.indexOf(p[1])],
                        affectee = Affectee.valueOf(p[3].uppercase()),
                        groupId = filter?.takeIf { it[0] == 'g' }?.drop(1)?.toInt(),
                        skillTypeId = filter?.takeIf { it[0] == 's' }?.drop(1)?.toInt(),
                    )
                }
            })
            "M" -> marketGroups[id] = MarketGroup(id, line.name, line.tokens.firstOrNull()?.let { marketGroups.getValue(it.toInt()) })
                .also { it.parent?.children?.add(it) }
            "G" -> groups[id] = line
            "X" -> mutaplasmids += Mutaplasmid(
                id = id,
                name = line.name,
                targetTypeIds = line.tokens[0].split(',').map(String::toInt).toSet(),
                attributeRanges = line.tokens.drop(1).associate { t -> t.split(':').let { Attributes[it[0].toInt()] to it[1].toDouble()..it[2].toDouble() } },
            )
            "P" -> Unit
            else -> items += line
        }
    }

    fun kindOf(item: Line) = groups.getValue(item.tag.toInt()).tokens[0]
    val shipIdsByName = items.filter { kindOf(it) == "S" }.associate { it.name to it.id.toInt() }
    fun shipIdOf(item: Line) = shipIdsByName.getValue(item.name.substringBefore(' '))
    fun shipHas(kind: String, shipId: Int) = items.any { kindOf(it) == kind && shipIdOf(it) == shipId }
    val itemTypes = items.map { item ->
        val group = groups.getValue(item.tag.toInt())
        val kind = group.tokens[0]
        val attributes = mutableMapOf<Attribute<*>, Double>()
        var marketGroup: MarketGroup? = null
        var variationParentTypeId = item.id.toInt()
        var meta = listOf(1, 0)
        val itemEffects = mutableListOf<Effect>()
        val skills = mutableSetOf<Int>()
        for (token in expand(item.tokens)) {
            val value = token.drop(1)
            when (token[0]) {
                'm' -> marketGroup = marketGroups.getValue(value.toInt())
                'v' -> variationParentTypeId = value.toInt()
                'l' -> meta = value.split('/').map(String::toInt)
                'e' -> itemEffects += effects.getValue(value.toInt())
                'r' -> skills += value.toInt()
                else -> token.split(':').let { attributes[Attributes[it[0].toInt()]] = it[1].toDouble() }
            }
        }
        val (sideEffects, ownEffects) = itemEffects.partition { it.name.startsWith("side") }
        val properties = ItemProperties(
            itemId = item.id.toInt(),
            name = item.name,
            groupId = group.id.toInt(),
            groupName = group.name,
            marketGroup = marketGroup,
            variationParentTypeId = variationParentTypeId,
            metaGroupId = meta[0],
            metaLevel = meta[1],
            description = item.description,
            attributeValues = attributes,
            effects = ownEffects,
            requiredSkillIds = skills,
        )
        val chargeSize = attributes[Attributes.chargeSize]?.toInt()
        val slot = { attribute: Attribute<*> -> attributes.getValue(attribute).toInt() }
        when (kind[0]) {
            'S' -> ShipType(
                properties = properties,
                hasTacticalModes = shipHas("T", properties.itemId),
                usesSubsystems = shipHas("U", properties.itemId),
            )
            'M' -> ModuleType(
                properties = properties,
                slotType = ModuleSlotType.entries["HMLR".indexOf(kind[1])],
                chargeGroupIds = group.tokens.drop(1).map(String::toInt).toSet(),
                chargeSize = chargeSize,
            )
            'C' -> ChargeType(properties, chargeSize)
            'D' -> DroneType(properties)
            'I' -> ImplantType(properties, slot(Attributes.implantness))
            'B' -> BoosterType(properties, slot(Attributes.boosterness), sideEffects.map {
                val modifier = it.modifiers.single()
                BoosterType.SideEffect(modifier.modifiedAttribute, modifier.modifyingAttribute, modifier.affectee, modifier.skillTypeId)
            })
            'U' -> SubsystemType(properties, SubsystemType.Kind.valueOf(group.name.substringBefore(' ').uppercase()), shipIdOf(item))
            'T' -> TacticalModeType(properties, TacticalModeType.Kind.valueOf(item.name.split(' ')[1].uppercase()), shipIdOf(item))
            'V' -> EnvironmentType(properties)
            'K' -> SkillType(properties)
            else -> MiscItemType(properties)
        }.also { marketGroup?.itemTypes?.add(it) }
    }

    val itemTypeById = itemTypes.associateBy { it.itemId }
    val marketGroupByName = marketGroups.values.associateBy { it.name }
    return EveData(
        itemTypes = itemTypes,
        effects = effects.values,
        mutaplasmids = mutaplasmids,
        marketGroups = EveData.MarketGroups(
            all = marketGroups.values.toList(),
            shipEquipment = marketGroupByName.getValue("Ship Equipment"),
            ships = marketGroupByName.getValue("Ships"),
            logistics = marketGroupByName.getValue("Logistics"),
            logisticsFrigates = marketGroupByName.getValue("Logistics Frigates"),
            forceAuxiliaries = marketGroupByName.getValue("Force Auxiliaries"),
        ),
        pirateImplantSets = lines.filter { it.tag == "P" }.map { line ->
            PirateImplantSet("${line.id} ${line.name}".trim(), line.tokens.map { itemTypeById.getValue(it.toInt()) as ImplantType })
        },
    )
}
