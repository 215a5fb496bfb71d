package ixlavik

import androidx.compose.runtime.mutableStateOf

import java.io.File
import java.util.Properties

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import ixlavik.ui.settings.FitExportSettings

/**
 * The directory of the user's files: `~/.ixlavik`, or the `ixlavik.userFilesDir` system property when set.
 */
val USER_FILES_DIR = File(System.getProperty("ixlavik.userFilesDir") ?: "${System.getProperty("user.home")}/.ixlavik")

/**
 * A properties file of settings; with a null [file] the settings are kept in memory only.
 */
class SettingsFile(private val file: File?) {
    private val properties = Properties().apply {
        if (file?.exists() == true) file.reader().use { load(it) }
    }

    /**
     * A setting whose value is snapshot state, and is saved to the file each time it is set. A null value removes
     * the key.
     */
    fun <T> setting(
        key: String,
        default: T,
        parse: (String) -> T,
        format: (T) -> String = { it.toString() },
    ): ReadWriteProperty<Any?, T> {
        val state = mutableStateOf(properties.getProperty(key)?.let(parse) ?: default)
        return object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>) = state.value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                // Nothing to write when unchanged, as when start-up sets the default skill set again
                if (value == state.value) return
                state.value = value
                synchronized(properties) {
                    if (value == null) properties.remove(key) else properties.setProperty(key, format(value))
                    file?.run {
                        parentFile?.mkdirs()
                        writer().use { properties.store(it, null) }
                    }
                }
            }
        }
    }

    fun boolean(key: String, default: Boolean) = setting(key, default, String::toBoolean)

    fun intOrNull(key: String) = setting(key, null, String::toIntOrNull)

    fun string(key: String, default: String) = setting(key, default, { it })
}

class IxlavikSettings(file: SettingsFile) {
    var defaultSkillSetId: Int? by file.intOrNull("defaultSkillSetId")
    val analytics = AnalyticsSettings(file)
    val ixlavikReleases = IxlavikReleasesSettings(file)
    val prices = PriceSettings(file)
    val fitExport = FitExportSettings(file)
}

fun loadIxlavikSettings() = IxlavikSettings(SettingsFile(File(USER_FILES_DIR, "settings.properties")))
