package milaza

/** The mark of an open numbered item; [number] may be changed before the item closes. */
class OrderedListMark(var number: Int) : ListMark() {
    fun label(): String = number.toString()
}
