// Stand-in for the vSphere SDK fault OutOfBounds.
package com.vmware.vim25;

public class OutOfBounds extends VimFault {
    private static final long serialVersionUID = 1L;

    public OutOfBounds() {
    }

    public OutOfBounds(String message) {
        super(message);
    }

    public String argumentName;

    public String getArgumentName() {
        return this.argumentName;
    }

    public void setArgumentName(String argumentName) {
        this.argumentName = argumentName;
    }
}
