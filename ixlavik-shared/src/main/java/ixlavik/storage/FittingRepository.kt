/*
 * Keeps fits and skill sets in memory and writes every change to one binary file through Codec.
 * Codec runs the same content() walk in both directions: given an input stream it reads and fills
 * the maps, and given an output stream it writes what the maps hold. One function therefore
 * defines the layout, and reading and writing can't disagree on the order. The layout is a magic
 * number, the next id, the skill sets, then the fits. Only create() can build a repository, and it
 * loads or initializes the file before returning.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredDamageEffect

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The user's fits and skill sets, kept in a binary file. Every change is written at once to a temporary file
 * that then replaces the file, so a crash leaves either the old or the new content.
 */
class FittingRepository private constructor(private val file: File) {
    /**
     * Immutable, so changing a name or tags means passing a copy with the same id to updateFit.
     */
    data class FitRecord(val id: Int, val name: String, val tags: List<String>, val fit: StoredFit)

    /**
     * A skill set; [levels] maps skill type ids to trained levels.
     */
    data class SkillSetRecord(val id: Int, val name: String, val levels: Map<Int, Int>)

    /**
     * One counter serves both fits and skill sets, so ids handed out by addFit and addSkillSet
     * never collide across the two kinds. The counter is saved with the content, so ids of deleted
     * records are not reused after a restart.
     */
    private var nextId = 1
    /**
     * Insertion-ordered, so fits lists records in the order they were first added and the file
     * keeps that order. Replacing a record keeps its place.
     */
    private val fitById = LinkedHashMap<Int, FitRecord>()
    private val skillSetById = LinkedHashMap<Int, SkillSetRecord>()

    /**
     * A copy taken under the lock, so callers can iterate it while other threads change the
     * repository.
     */
    val fits: List<FitRecord>
        @Synchronized get() = fitById.values.toList()

    val skillSets: List<SkillSetRecord>
        @Synchronized get() = skillSetById.values.toList()

    /**
     * nextId is advanced before updateFit saves, so the written file already holds the new
     * counter.
     */
    @Synchronized
    fun addFit(name: String, tags: List<String>, fit: StoredFit) =
        FitRecord(nextId++, name, tags, fit).also { updateFit(it) }

    /**
     * Replaces the record with the same id.
     */
    @Synchronized
    fun updateFit(record: FitRecord) {
        // An id not yet present is inserted instead, at the end of the order.
        fitById[record.id] = record
        save()
    }

    @Synchronized
    fun deleteFits(ids: Collection<Int>) {
        // Ids with no record are ignored, but the file is rewritten anyway.
        fitById.keys.removeAll(ids.toSet())
        save()
    }

    @Synchronized
    fun addSkillSet(name: String, levels: Map<Int, Int>) = SkillSetRecord(nextId++, name, levels).also { updateSkillSet(it) }

    /**
     * Replaces the skill set with the same id.
     */
    @Synchronized
    fun updateSkillSet(record: SkillSetRecord) {
        skillSetById[record.id] = record
        save()
    }

    @Synchronized
    fun deleteSkillSet(id: Int) {
        skillSetById.remove(id)
        save()
    }

    /**
     * Every change is already written, so there is nothing to release.
     */
    fun close() = Unit

    /**
     * Writing puts equal copies back under the same keys, so the maps don't change. Reading starts
     * from empty maps and fills them in file order. DataOutputStream writes each int as 4
     * big-endian bytes, so an empty repository takes 16 bytes: magic, nextId 1, zero skill sets
     * and zero fits.
     */
    private fun Codec.content() {
        // When writing, int returns MAGIC itself, so this check can fail only on read.
        if (int(MAGIC) != MAGIC) throw IOException("$file is not a fits file")
        nextId = int(nextId)
        list(skillSetById.values) {
            // Levels are a counted list of (skill id, level) int pairs. If a file repeats a skill
            // id, toMap keeps the last level.
            SkillSetRecord(int(it?.id), string(it?.name), list(it?.levels?.toList()) { p -> int(p?.first) to int(p?.second) }.toMap())
        }.associateByTo(skillSetById) { it.id }
        list(fitById.values) {
            // Skill sets precede fits in the file, so swapping these blocks would make existing
            // files unreadable.
            FitRecord(int(it?.id), string(it?.name), list(it?.tags, ::string), fit(it?.fit))
        }.associateByTo(fitById) { it.id }
    }

    private fun save() {
        val temp = File(file.path + ".tmp")
        // use closes, and so flushes, the buffered stream before the move. Moving any earlier
        // could put a partly written file in place.
        DataOutputStream(temp.outputStream().buffered()).use { Codec(null, it).content() }
        // If the file system can't move atomically, Files.move throws
        // AtomicMoveNotSupportedException instead of copying.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /**
         * Changing this value makes every existing file fail the check in content().
         */
        private const val MAGIC = 0x49584631

        /**
         * Opens the fits file, creating an empty one if it is missing; throws if it can't be read.
         */
        fun create(file: File) = FittingRepository(file).apply {
            if (!file.exists()) {
                file.absoluteFile.parentFile.mkdirs()
                // A new file holds an empty repository: the magic, nextId 1 and two empty lists.
                return@apply save()
            }
            DataInputStream(file.inputStream().buffered()).use {
                Codec(it, null).content()
                // Bytes left after the content mean the file doesn't match this layout, so it is
                // rejected rather than loaded.
                if (it.read() != -1) throw IOException("$file has trailing data")
            }
        }
    }
}

/**
 * Reads (with [input]) or writes (with [output]) each part in the same order. Every function takes the value to
 * write, null when reading, and returns the value read or written.
 */
private class Codec(private val input: DataInputStream?, private val output: DataOutputStream?) {
    /**
     * readInt never yields null, so the elvis branch runs only when writing, and then v must be
     * non-null.
     */
    fun int(v: Int?) = input?.readInt() ?: v!!.also { output!!.writeInt(it) }

    fun double(v: Double?) = input?.readDouble() ?: v!!.also { output!!.writeDouble(it) }

    fun boolean(v: Boolean?) = input?.readBoolean() ?: v!!.also { output!!.writeBoolean(it) }

    fun string(v: String?) = input?.readUTF() ?: v!!.also { output!!.writeUTF(it) }

    fun <T> list(v: Collection<T>?, item: (T?) -> T): List<T> {
        // Only a writer looks at v. A reader gets null for every element, so each item lambda must
        // read its parts without using its argument.
        val items = v?.takeIf { input == null }?.toList()
        val size = int(items?.size)
        if (size < 0) throw IOException("Negative size")
        return buildList { repeat(size) { add(item(items?.get(it))) } }
    }

    /**
     * A presence flag comes first. A chargeId of 5 is written as true then 5 (five bytes), and a
     * null one as a single false byte. When reading, the flag decides whether value runs.
     */
    fun <T : Any> optional(v: T?, value: (T?) -> T) = if (boolean(if (input == null) v != null else null)) value(v) else null

    fun mutation(v: StoredFit.StoredMutation?) = optional(v) {
        StoredFit.StoredMutation(int(it?.mutaplasmidId), list(it?.attributeIdsAndValues) { p -> int(p?.first) to double(p?.second) })
    }

    /**
     * State is stored by its enum name. Renaming a Module.State constant makes valueOf throw on
     * old files, while reordering the constants is harmless.
     */
    fun module(v: StoredFit.StoredModule?) = StoredFit.StoredModule(
        itemId = int(v?.itemId),
        mutation = mutation(v?.mutation),
        chargeId = optional(v?.chargeId, ::int),
        enabled = boolean(v?.enabled),
        state = Module.State.valueOf(string(v?.state?.name)),
        extraAttributes = list(v?.extraAttributes) {
            // On read the argument is ignored and the stored flag picks the class: true means
            // spoolup, false means adaptation.
            if (boolean(it is SpoolupCyclesExtraAttribute)) SpoolupCyclesExtraAttribute(int(it?.cycles))
            else AdaptationCyclesExtraAttribute(int(it?.cycles))
        },
    )

    fun droneGroup(v: StoredFit.StoredDroneGroup?) =
        StoredFit.StoredDroneGroup(int(v?.itemId), mutation(v?.mutation), int(v?.size), boolean(v?.active))

    fun remoteEffect(v: StoredFit.StoredRemoteEffect?) = StoredFit.StoredRemoteEffect(int(v?.fitId), boolean(v?.enabled))

    fun damageEffect(v: StoredDamageEffect?): StoredDamageEffect {
        // On read v is null, so kind is null and int reads the tag instead. Each tag from 0 to 3
        // must stay paired with the same subclass.
        val kind = when (v) {
            is StoredDamageEffect.PureDamage -> 0
            is StoredDamageEffect.Ammo -> 1
            is StoredDamageEffect.DroneGroup -> 2
            is StoredDamageEffect.Fit -> 3
            null -> null
        }
        return when (int(kind)) {
            0 -> (v as StoredDamageEffect.PureDamage?).let {
                // The damage type is stored by ordinal, so the order of DamageType entries is part
                // of the format. An out-of-range ordinal throws from entries.
                StoredDamageEffect.PureDamage(DamageType.entries[int(it?.damageType?.ordinal)], double(it?.damage))
            }
            1 -> (v as StoredDamageEffect.Ammo?).let { StoredDamageEffect.Ammo(int(it?.chargeItemId), int(it?.amount)) }
            2 -> (v as StoredDamageEffect.DroneGroup?).let { StoredDamageEffect.DroneGroup(int(it?.droneItemId), int(it?.amount)) }
            3 -> (v as StoredDamageEffect.Fit?).let {
                StoredDamageEffect.Fit(int(it?.sourceFitId), int(it?.amount), boolean(it?.enabled))
            }
            else -> throw IOException("Unknown damage effect kind")
        }
    }

    /**
     * The order of these fields is the file layout, and content() writes no version number. A
     * field added or moved anywhere here therefore breaks reading of existing files.
     */
    fun fit(v: StoredFit?) = StoredFit(
        shipTypeId = int(v?.shipTypeId),
        skillSetId = optional(v?.skillSetId, ::int),
        securityStatus = optional(v?.securityStatus, ::double),
        isFlagship = boolean(v?.isFlagship),
        tacticalMode = optional(v?.tacticalMode) { StoredFit.StoredTacticalMode(int(it?.itemId)) },
        subsystems = optional(v?.subsystems) {
            // Written as a counted list of the map's values and rebuilt from that list.
            ValueByEnum(list(it?.values) { s -> StoredFit.StoredSubsystem(int(s?.itemId)) })
        },
        highSlotRack = list(v?.highSlotRack) { optional(it, ::module) },
        medSlotRack = list(v?.medSlotRack) { optional(it, ::module) },
        lowSlotRack = list(v?.lowSlotRack) { optional(it, ::module) },
        rigs = list(v?.rigs) { optional(it, ::module) },
        droneGroups = list(v?.droneGroups, ::droneGroup),
        cargoItems = list(v?.cargoItems) { StoredFit.StoredCargoItem(int(it?.itemId), int(it?.amount)) },
        implants = list(v?.implants) { StoredFit.StoredImplant(int(it?.itemId), boolean(it?.enabled)) },
        boosters = list(v?.boosters) {
            StoredFit.StoredBooster(int(it?.itemId), boolean(it?.enabled), list(it?.activeSideEffectPenalizedAttributeIds, ::int))
        },
        environments = list(v?.environments) { StoredFit.StoredEnvironment(int(it?.itemId), boolean(it?.enabled)) },
        moduleEffects = list(v?.moduleEffects, ::module),
        droneEffects = list(v?.droneEffects, ::droneGroup),
        incomingDamageEffects = list(v?.incomingDamageEffects, ::damageEffect),
        commandEffects = list(v?.commandEffects, ::remoteEffect),
        hostileEffects = list(v?.hostileEffects, ::remoteEffect),
        friendlyEffects = list(v?.friendlyEffects, ::remoteEffect),
    )
}
