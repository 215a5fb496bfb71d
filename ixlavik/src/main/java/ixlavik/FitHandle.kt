package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ixlavik.fitting.Fit
import ixlavik.storage.StoredFit

/**
 * A stored fit, whether or not it is loaded into the fitting engine. Each fit has one handle, so handles compare by
 * identity. [name] and [tags] are snapshot state.
 */
interface FitHandle {
    /**
     * The fit's id in the fits file; stable across runs.
     */
    val fitId: Int
    val name: String
    val tags: List<String>
    val shipTypeId: Int
}

internal class FitHandleImpl(
    override val fitId: Int,
    name: String,
    tags: List<String>,
    storedFit: StoredFit,
) : FitHandle {
    override var name by mutableStateOf(name)
    override var tags by mutableStateOf(tags)

    /**
     * The fit as last saved.
     */
    var storedFit = storedFit

    /**
     * The engine fit, once loaded.
     */
    var fit: Fit? = null

    override val shipTypeId get() = storedFit.shipTypeId
}
