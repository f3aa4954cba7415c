// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.types;

public class InstanceId {
    private final String instanceId;

    private InstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public static InstanceId fromInstanceId(String instanceId) {
        return new InstanceId(instanceId);
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InstanceId && String.valueOf(instanceId).equalsIgnoreCase(String.valueOf(((InstanceId) other).instanceId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(instanceId).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return instanceId;
    }
}
