package milaza

/**
 * A zero-length span that marks where an open list item starts, until the item closes and the mark gives way to
 * the item's leading-margin span.
 */
abstract class ListMark
