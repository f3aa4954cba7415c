// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

public class LogicalStepInfo {
    private String name;
    private Long processedItem;
    private Long totalItem;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProcessedItem() {
        return processedItem;
    }

    public void setProcessedItem(Long processedItem) {
        this.processedItem = processedItem;
    }

    public Long getTotalItem() {
        return totalItem;
    }

    public void setTotalItem(Long totalItem) {
        this.totalItem = totalItem;
    }
}
