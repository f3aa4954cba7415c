/*
 * Serializable bean holding a map of warnings keyed by notification id and a list of step infos;
 * both are null until set, and the setters and getters pass the same references through.
 */
package com.ralvidex.nbr.controller.data;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Extra data of a run: warnings by notification id and logical step infos.
 */
public class AdditionalInfo implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7632829758106396659L;

	private Map<NotificationService.ID, Warning> warnings;
	private List<LogicalStepInfo> stepInfos;

	/**
	 * Leaves both fields null.
	 */
	public AdditionalInfo() {

	}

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
