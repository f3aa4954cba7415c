// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.constants;

public final class HypervJavaConstants {
    public enum HYPERV_VERSION {
        V2012, V2012R2, V2016, V2019, V20H1, V2022, V2025
    }

    private HypervJavaConstants() {
    }
}
