package ixlavik

import eve.data.EveData
import eve.data.load

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

import org.junit.rules.TemporaryFolder

internal val testEveData by lazy { EveData.load() }

/**
 * Runs [block] with [IxlavikContext] initialized on default settings and files in [tmp], and closes it after.
 */
fun withTestContext(tmp: TemporaryFolder, block: suspend EveData.() -> Unit) = runBlocking {
    IxlavikContext.settings = IxlavikSettings(SettingsFile(null))
    IxlavikContext.initialize(File(tmp.root, "fits.dat"), tmp.newFolder(), CompletableDeferred(testEveData), isRunningTest = true) {}
    try {
        IxlavikContext.eveData.block()
    } finally {
        IxlavikContext.close()
    }
}
