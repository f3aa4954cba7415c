// Stand-in for the vSphere SDK managed object ExtensibleManagedObject (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ExtensibleManagedObject extends ManagedObject {
    public ExtensibleManagedObject(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
