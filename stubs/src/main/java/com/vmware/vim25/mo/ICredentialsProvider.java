// Stand-in for the vSphere SDK credentials callback that the maker's variant asks for.
package com.vmware.vim25.mo;

public interface ICredentialsProvider {
    String getUsername();

    String getPassword();
}
