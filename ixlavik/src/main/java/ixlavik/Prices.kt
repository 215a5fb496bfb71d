package ixlavik

import eve.data.Attributes
import eve.data.EveItemType
import eve.data.asIsk

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit

/**
 * The price of some items. A sum that includes an item of unknown price (counted as 0) or of a price
 * overridden by the user says so.
 */
class ItemsPriceInfo(
    val price: Double,
    val priceIsUnknown: Boolean = false,
    val priceIsOverride: Boolean = false,
) {
    /**
     * The marks that the fit price footnotes explain: `*` some prices unknown, `†` some overridden.
     */
    val uncertaintySuffix: String
        get() = (if (priceIsUnknown) "*" else "") + (if (priceIsOverride) "†" else "")

    fun toDisplayString(withUnits: Boolean) = price.asIsk(withUnits) + uncertaintySuffix

    operator fun plus(other: ItemsPriceInfo?) =
        if (other == null) this
        else ItemsPriceInfo(price + other.price, priceIsUnknown || other.priceIsUnknown, priceIsOverride || other.priceIsOverride)
}

private val NO_ITEMS = ItemsPriceInfo(0.0)

// A mutated item is priced as its base type
private val EveItemType.priceTypeId get() = (mutation?.baseType ?: this).itemId

/**
 * The prices of EVE items: the user's overrides, else those of the price source.
 */
class EveItemPrices(private val priceByTypeId: Map<Int, Double>, private val settings: PriceSettings) {
    fun priceInfoOf(itemType: EveItemType, amount: Int = 1): ItemsPriceInfo {
        val override = settings.priceOverride(itemType)
        val price = override ?: priceByTypeId[itemType.priceTypeId]
        return ItemsPriceInfo((price ?: 0.0) * amount, priceIsUnknown = price == null, priceIsOverride = override != null)
    }

    fun priceInfoOf(item: EveItem<*>) = priceInfoOf(item.type)

    fun priceInfoOf(itemTypes: Iterable<EveItemType>) = itemTypes.fold(NO_ITEMS) { sum, type -> sum + priceInfoOf(type) }

    fun priceInfo(items: Iterable<EveItem<*>>) = priceInfoOf(items.map { it.type })

    fun priceInfo(drones: Fit.Drones) = drones.fold(NO_ITEMS) { sum, group -> sum + priceInfoOf(group.type, group.size) }

    fun priceInfo(cargohold: Fit.Cargohold) = cargohold.fold(NO_ITEMS) { sum, item -> sum + priceInfoOf(item.type, item.amount) }

    /**
     * The price of the charges loaded into the modules, each module full.
     */
    fun chargesPrice(modules: Fit.Modules) = modules.charges.fold(NO_ITEMS) { sum, charge ->
        val volume = charge.type.attributeValue(Attributes.volume)
        val amount = if (volume > 0) (charge.module.attributeValue(Attributes.capacity) / volume).toInt() else 1
        sum + priceInfoOf(charge.type, amount.coerceAtLeast(1))
    }
}

/**
 * Reads the prices of [itemTypes] from the price source, a "typeId price" line for each priced item.
 */
suspend fun buildEveItemPrices(
    itemTypes: Iterable<EveItemType>,
    settings: PriceSettings = IxlavikContext.settings.prices,
): EveItemPrices {
    val typeIds = itemTypes.mapTo(HashSet()) { it.itemId }
    val text = withContext(Dispatchers.IO) { URL(settings.sourceUrl).readText() }
    val priceByTypeId = dataLines(text).map { it.split(' ') }
        .associate { (typeId, price) -> typeId.toInt() to price.toDouble() }
        .filterKeys { it in typeIds }
    return EveItemPrices(priceByTypeId, settings)
}

class PriceSettings(file: SettingsFile) {
    var showInFitEditor by file.boolean("prices.showInFitEditor", true)
    var showInFitEditorSuggestedItems by file.boolean("prices.showInFitEditorSuggestedItems", true)
    var sourceUrl by file.string("prices.sourceUrl", stubResourceUrl("market/prices.txt"))

    /**
     * The user's prices, by item type id.
     */
    var overrides: Map<Int, Double> by file.setting(
        key = "prices.overrides",
        default = emptyMap(),
        parse = { text ->
            text.split(',').filter { it.isNotEmpty() }.associate { it.substringBefore('=').toInt() to it.substringAfter('=').toDouble() }
        },
        format = { overrides -> overrides.entries.joinToString(",") { "${it.key}=${it.value}" } },
    )

    fun priceOverride(itemType: EveItemType): Double? = overrides[itemType.priceTypeId]

    /**
     * Sets the user's price of the item type; null removes it.
     */
    fun setPriceOverride(itemType: EveItemType, price: Double?) {
        overrides = if (price == null) overrides - itemType.priceTypeId else overrides + (itemType.priceTypeId to price)
    }
}
