package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue

import java.net.URL
import java.text.DateFormat
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The release lanes, from the best (the most stable) to the least.
 */
enum class ReleaseType(val displayName: String) {
    STABLE("Stable"),
    BETA("Beta"),
    ALPHA("Alpha"),
}

class ReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseDate: Long,  // Epoch milliseconds
    val releaseNote: String,
    val infoUrl: String,
) {
    val displayReleaseDate: String get() = IXLAVIK_RELEASE_DATE_FORMAT.format(releaseDate)
}

class IxlavikReleases(private val releaseByType: Map<ReleaseType, ReleaseInfo>) {
    operator fun get(type: ReleaseType): ReleaseInfo? = releaseByType[type]
}

val IXLAVIK_RELEASE_DATE_FORMAT: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)

/**
 * A value, or the text telling why it could not be had.
 */
class ValueOrError<T : Any>(private val value: T?, private val failure: String? = null) {
    fun isFailure() = failure != null
    fun failure(): String = failure!!
    fun value(): T = value!!
}

/**
 * Parses the releases feed: one "lane versionCode versionName releaseDate infoUrl note" a line.
 */
fun parseIxlavikReleases(text: String) = IxlavikReleases(
    dataLines(text).associate { line ->
        val f = line.split(' ', limit = 6)
        ReleaseType.valueOf(f[0]) to ReleaseInfo(f[1].toInt(), f[2], f[3].toLong(), f[5], f[4])
    }
)

/**
 * Fetches the releases feed; the state is null until the fetch ends.
 */
@Composable
fun loadLatestIxlavikReleasesAsState(): State<ValueOrError<IxlavikReleases>?> = produceState(null) {
    val settings = IxlavikContext.settings.ixlavikReleases
    value = try {
        val releases = withContext(Dispatchers.IO) { parseIxlavikReleases(URL(settings.feedUrl).readText()) }
        settings.lastFetchedReleases = releases
        ValueOrError(releases)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ValueOrError(null, "Unable to check for updates: $e")
    }
}

class IxlavikReleasesSettings(file: SettingsFile) {
    var upgradeLane: ReleaseType by file.setting("releases.upgradeLane", ReleaseType.STABLE, ReleaseType::valueOf, ReleaseType::name)
    var feedUrl: String by file.string("releases.feedUrl", stubResourceUrl("releases/releases.txt"))

    /**
     * The releases of the last successful check for updates, in this run.
     */
    var lastFetchedReleases: IxlavikReleases? by mutableStateOf(null)

    /**
     * The lane, at or above [upgradeLane], with the newest release; on a tie, the better lane.
     */
    fun latestUpgradeableReleaseType(): ReleaseType? {
        val releases = lastFetchedReleases ?: return null
        return ReleaseType.entries
            .filter { it <= upgradeLane && releases[it] != null }
            .maxByOrNull { releases[it]!!.versionCode }
    }
}

/**
 * The lines of a feed, less blank and `#` comment lines.
 */
internal fun dataLines(text: String) = text.lines().filter { it.isNotBlank() && !it.startsWith("#") }

/**
 * The URL of a stand-in file shipped in the stubs module, for the settings' defaults.
 */
internal fun stubResourceUrl(path: String): String = IxlavikReleases::class.java.getResource("/$path")!!.toString()
