// Stand-in for the vSphere SDK data object ArrayUpdateSpec (a plain class).
package com.vmware.vim25;

public class ArrayUpdateSpec extends DynamicData {
    public ArrayUpdateOperation operation;

    public ArrayUpdateOperation getOperation() {
        return this.operation;
    }

    public void setOperation(ArrayUpdateOperation operation) {
        this.operation = operation;
    }

    public Object removeKey;

    public Object getRemoveKey() {
        return this.removeKey;
    }

    public void setRemoveKey(Object removeKey) {
        this.removeKey = removeKey;
    }
}
