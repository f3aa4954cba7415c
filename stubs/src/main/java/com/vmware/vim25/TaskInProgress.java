// Stand-in for the vSphere SDK fault TaskInProgress.
package com.vmware.vim25;

public class TaskInProgress extends VimFault {
    private static final long serialVersionUID = 1L;

    public TaskInProgress() {
    }

    public TaskInProgress(String message) {
        super(message);
    }
}
