// Stand-in for the vSphere SDK data object StoragePlacementResult (a plain class).
package com.vmware.vim25;

public class StoragePlacementResult extends DynamicData {
    public ClusterRecommendation[] recommendations;

    public ClusterRecommendation[] getRecommendations() {
        return this.recommendations;
    }

    public void setRecommendations(ClusterRecommendation[] recommendations) {
        this.recommendations = recommendations;
    }

    public ClusterDrsFaults drsFault;

    public ClusterDrsFaults getDrsFault() {
        return this.drsFault;
    }

    public void setDrsFault(ClusterDrsFaults drsFault) {
        this.drsFault = drsFault;
    }
}
