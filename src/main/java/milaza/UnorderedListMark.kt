package milaza

/** The mark of an open bullet item. */
class UnorderedListMark : ListMark()
