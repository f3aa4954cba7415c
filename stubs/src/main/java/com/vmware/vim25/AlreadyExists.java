// Stand-in for the vSphere SDK fault AlreadyExists.
package com.vmware.vim25;

public class AlreadyExists extends VimFault {
    private static final long serialVersionUID = 1L;

    public AlreadyExists() {
    }

    public AlreadyExists(String message) {
        super(message);
    }

    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
