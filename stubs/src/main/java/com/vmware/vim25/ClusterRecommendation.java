// Stand-in for the vSphere SDK data object ClusterRecommendation (a plain class).
package com.vmware.vim25;

public class ClusterRecommendation extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
