// Stand-in for the vSphere SDK fault InvalidLogin.
package com.vmware.vim25;

public class InvalidLogin extends VimFault {
    private static final long serialVersionUID = 1L;

    public InvalidLogin() {
    }

    public InvalidLogin(String message) {
        super(message);
    }
}
