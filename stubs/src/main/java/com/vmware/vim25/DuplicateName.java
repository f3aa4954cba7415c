// Stand-in for the vSphere SDK fault DuplicateName.
package com.vmware.vim25;

public class DuplicateName extends VimFault {
    private static final long serialVersionUID = 1L;

    public DuplicateName() {
    }

    public DuplicateName(String message) {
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
