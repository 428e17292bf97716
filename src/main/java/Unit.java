/**
 * An empty class with no fields or methods.
 */
final class Unit {
}
