// Stand-in for the vSphere SDK data object HostInternetScsiHbaAuthenticationProperties (a plain class).
package com.vmware.vim25;

public class HostInternetScsiHbaAuthenticationProperties extends DynamicData {
    public boolean chapAuthEnabled;

    public boolean isChapAuthEnabled() {
        return this.chapAuthEnabled;
    }

    public void setChapAuthEnabled(boolean chapAuthEnabled) {
        this.chapAuthEnabled = chapAuthEnabled;
    }

    public String chapAuthenticationType;

    public String getChapAuthenticationType() {
        return this.chapAuthenticationType;
    }

    public void setChapAuthenticationType(String chapAuthenticationType) {
        this.chapAuthenticationType = chapAuthenticationType;
    }

    public Boolean chapInherited;

    public Boolean isChapInherited() {
        return this.chapInherited;
    }

    public void setChapInherited(Boolean chapInherited) {
        this.chapInherited = chapInherited;
    }

    public String mutualChapAuthenticationType;

    public String getMutualChapAuthenticationType() {
        return this.mutualChapAuthenticationType;
    }

    public void setMutualChapAuthenticationType(String mutualChapAuthenticationType) {
        this.mutualChapAuthenticationType = mutualChapAuthenticationType;
    }

    public Boolean mutualChapInherited;

    public Boolean isMutualChapInherited() {
        return this.mutualChapInherited;
    }

    public void setMutualChapInherited(Boolean mutualChapInherited) {
        this.mutualChapInherited = mutualChapInherited;
    }
}
