/**
 * One request's address, shown address, method, parameter and post name/value arrays, load mode
 * and source page info.
 */
final class RequestInfo {
    String url = null;
    String displayUrl = null;
    byte method = 0;
    String[] paramNames = null;
    String[] paramValues = null;
    String[] postNames = null;
    String[] postValues = null;
    String[] encParams = null;
    byte loadMode = 1;
    String sourcePageInfo = null;
}
