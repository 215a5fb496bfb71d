// Stand-in for the outside eve.data item database library (package eve.data.utils): only the
// members that Ixlavik calls.
package eve.data.utils

/**
 * An immutable map holding a value for every constant of the enum [K], in ordinal order.
 */
class ValueByEnum<K : Enum<K>, V>(private val valuesByOrdinal: List<V>) {
    operator fun get(key: K): V = valuesByOrdinal[key.ordinal]

    val values: Collection<V>
        get() = valuesByOrdinal

    override fun equals(other: Any?) = other is ValueByEnum<*, *> && other.valuesByOrdinal == valuesByOrdinal

    override fun hashCode() = valuesByOrdinal.hashCode()

    override fun toString() = valuesByOrdinal.toString()
}

inline fun <reified K : Enum<K>, V> valueByEnum(value: (K) -> V): ValueByEnum<K, V> =
    ValueByEnum(enumValues<K>().map(value))
