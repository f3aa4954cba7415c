/*
 * Serializable holder that pairs per-notification warnings with a list of logical step infos. Both
 * fields start null and the setters store whatever reference is given, so callers share the map
 * and list with this object; toString prints both.
 */
package com.ralvidex.nbr.controller.data;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AdditionalInfo implements Serializable {

    private static final long serialVersionUID = 7632829758106396659L;

    /**
     * At most one Warning per notification ID, since it is a map; null until setWarnings is
     * called.
     */
    private Map<NotificationService.ID, Warning> warnings;
    /**
     * Null until setStepInfos is called; getStepInfos returns the stored list itself.
     */
    private List<LogicalStepInfo> stepInfos;

    public Map<NotificationService.ID, Warning> getWarnings() {
        return warnings;
    }

    public void setWarnings(Map<NotificationService.ID, Warning> warnings) {
        this.warnings = warnings;
    }

    public List<LogicalStepInfo> getStepInfos() {
        return stepInfos;
    }

    public void setStepInfos(List<LogicalStepInfo> stepInfos) {
        this.stepInfos = stepInfos;
    }

    @Override
    public String toString() {
        return "AdditionalInfo{" +
                "warnings=" + warnings +
                ", stepInfos=" + stepInfos +
                '}';
    }

}
