// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.office365.job.backup;

import java.util.Map;

public class SharePointSitesDescriptor {
    private String topLevelSiteId;
    private Map<String, Boolean> siteIds;

    public String getTopLevelSiteId() {
        return topLevelSiteId;
    }

    public void setTopLevelSiteId(String topLevelSiteId) {
        this.topLevelSiteId = topLevelSiteId;
    }

    public Map<String, Boolean> getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(Map<String, Boolean> siteIds) {
        this.siteIds = siteIds;
    }
}
