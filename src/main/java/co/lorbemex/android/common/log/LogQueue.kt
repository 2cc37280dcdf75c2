package co.lorbemex.android.common.log

/**
 * Stores log entities in memory.
 */
class LogQueue {

    /**
     * getEntries returns this list itself, not a copy. clear() swaps in a new list, so a list
     * returned earlier keeps its entries.
     */
    internal var entries = ArrayList<UjetLogEntity>()
        private set

    /**
     * Add a log entry
     * @param logEntity to be added
     */
    @Synchronized
    fun addEntry(logEntity: UjetLogEntity) {
        entries.add(logEntity)
    }

    /**
     * Clear all entries
     */
    @Synchronized
    fun clear() {
        entries = ArrayList()
    }

    /**
     * Remove first N entries
     * @param numberOfEntries to be removed
     */
    @Synchronized
    fun removeFirstEntries(numberOfEntries: Int) {
        // Zero or negative removes nothing; a count above the size removes all. removeAll matches
        // by identity, since UjetLogEntity keeps the default equals.
        var counter = 0
        val entitiesToRemove = ArrayList<UjetLogEntity>()
        for (entry in entries) {
            if (counter < numberOfEntries) {
                entitiesToRemove.add(entry)
            }
            counter++
        }

        entries.removeAll(entitiesToRemove.toList())
    }

    /**
     * Copy of the entries, safe to read while others are added
     */
    @Synchronized
    fun copyEntries(): MutableList<UjetLogEntity> {
        return ArrayList(entries)
    }

    /**
     * Get all entries
     * @return List of [UjetLogEntity]
     */
    @Synchronized
    fun getEntries(): List<UjetLogEntity> {
        return entries
    }
}
