/*
 * Builds item prices from a local text file, reached through a file URI, and checks how unknown
 * and overridden prices are marked. It also checks how price infos add up.
 */
package ixlavik

import eve.data.EveData
import eve.data.load

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test

class PricesTest {
    @Test
    fun sumsMarkUnknownAndOverriddenPrices() = runBlocking {
        val eveData = EveData.load()
        val source = File.createTempFile("prices", ".txt").apply {
            deleteOnExit()
            // Lines starting with # are comments; each other line gives an item id and a price.
            writeText("# A price list\n621 100\n620 50\n")
        }
        // The settings are kept in memory only and point the price source at the temporary file.
        val settings = PriceSettings(SettingsFile(null)).apply { sourceUrl = source.toURI().toString() }
        val prices = buildEveItemPrices(eveData.itemTypes, settings)
        val (caracal, osprey, skua) = listOf("Caracal", "Osprey", "Skua").map { eveData.shipType(it) }
        settings.setPriceOverride(osprey, 30.0)

        // Two copies of an item with a listed price give no uncertainty mark.
        assertEquals("", prices.priceInfoOf(listOf(caracal, caracal)).uncertaintySuffix)
        assertEquals("†", prices.priceInfoOf(osprey).uncertaintySuffix)
        val sum = prices.priceInfoOf(listOf(caracal, osprey)) + prices.priceInfoOf(skua)
        // The sum is checked exactly. The Skua adds nothing to it, and the suffixes combine as *
        // for an unknown price followed by † for an override.
        assertEquals(130.0, sum.price, 0.0)
        assertEquals("*†", sum.uncertaintySuffix)
    }
}
