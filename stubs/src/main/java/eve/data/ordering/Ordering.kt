// Stand-in for the outside eve.data item database library (package eve.data.ordering): orderings of
// implants. Implants a comparator does not concern share one key, so it gives 0 for them.
package eve.data.ordering

import eve.data.ImplantType

private val LEARNING_GRADES = listOf("Basic", "Standard", "Improved", "Advanced", "Elite")

private val PIRATE_GRADES = listOf("Low-grade", "Mid-grade", "High-grade")

/**
 * By the number ending the name, e.g. "AB-602" before "AB-606".
 */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> =
    compareBy { Regex("\\d+$").find(it.name)?.value?.toInt() ?: 0 }

/**
 * Attribute (learning) implants by grade, e.g. "Ocular Filter - Basic" before "Ocular Filter - Improved".
 */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    compareBy { LEARNING_GRADES.indexOf(it.name.substringAfterLast(" - ")) }

/**
 * Pirate set implants (of one slot) by grade: low, mid, then high.
 */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    compareBy { implant -> PIRATE_GRADES.indexOfFirst { implant.name.startsWith(it) } }
