/**
 * Low memory means free heap below a tenth of total and below 100 KB.
 */
final class DeviceInfo {
    private DeviceInfo() {
    }

    public static boolean isLowMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.freeMemory() < rt.totalMemory() / 10 && rt.freeMemory() < 102400;
    }
}
