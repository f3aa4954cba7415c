// Stand-in for the vSphere SDK fault NoPermission.
package com.vmware.vim25;

public class NoPermission extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public NoPermission() {
    }

    public NoPermission(String message) {
        super(message);
    }

    public ManagedObjectReference object;

    public ManagedObjectReference getObject() {
        return this.object;
    }

    public void setObject(ManagedObjectReference object) {
        this.object = object;
    }

    public String privilegeId;

    public String getPrivilegeId() {
        return this.privilegeId;
    }

    public void setPrivilegeId(String privilegeId) {
        this.privilegeId = privilegeId;
    }
}
