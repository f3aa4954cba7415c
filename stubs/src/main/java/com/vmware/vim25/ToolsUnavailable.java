// Stand-in for the vSphere SDK fault ToolsUnavailable.
package com.vmware.vim25;

public class ToolsUnavailable extends VimFault {
    private static final long serialVersionUID = 1L;

    public ToolsUnavailable() {
    }

    public ToolsUnavailable(String message) {
        super(message);
    }
}
