/**
 * Holds one page address and a byte of state, starting at 0.
 */
final class HistoryEntry {
    String url = null;
    byte state = 0;
}
