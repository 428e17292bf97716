/**
 * A document's url, name, type, object URI and size, initially -1.
 */
final class PageDocument {
    String url = null;
    String name = null;
    String type = null;
    int size = -1;
    String objectURI = null;
}
