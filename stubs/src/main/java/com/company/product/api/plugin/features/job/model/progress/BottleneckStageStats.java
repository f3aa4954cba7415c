// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.progress;

public class BottleneckStageStats {
    public enum Stage {
        SOURCE, SOURCE_TRANSPORTER, NETWORK, TARGET_TRANSPORTER, TARGET_WRITE;

        public static final int COUNT = values().length;
    }

    private final Integer[] percents = new Integer[Stage.COUNT];

    public BottleneckStageStats() {
    }

    public BottleneckStageStats(Integer sourcePercent, Integer sourceTransporterPercent, Integer networkPercent,
            Integer targetTransporterPercent, Integer targetWritePercent) {
        percents[Stage.SOURCE.ordinal()] = sourcePercent;
        percents[Stage.SOURCE_TRANSPORTER.ordinal()] = sourceTransporterPercent;
        percents[Stage.NETWORK.ordinal()] = networkPercent;
        percents[Stage.TARGET_TRANSPORTER.ordinal()] = targetTransporterPercent;
        percents[Stage.TARGET_WRITE.ordinal()] = targetWritePercent;
    }

    public Integer getPercent(Stage stage) {
        return percents[stage.ordinal()];
    }

    public BottleneckStageStats setPercent(Stage stage, Integer percent) {
        percents[stage.ordinal()] = percent;
        return this;
    }

    public Integer getSourcePercent() {
        return getPercent(Stage.SOURCE);
    }

    public Integer getSourceTransporterPercent() {
        return getPercent(Stage.SOURCE_TRANSPORTER);
    }

    public Integer getNetworkPercent() {
        return getPercent(Stage.NETWORK);
    }

    public Integer getTargetTransporterPercent() {
        return getPercent(Stage.TARGET_TRANSPORTER);
    }

    public Integer getTargetWritePercent() {
        return getPercent(Stage.TARGET_WRITE);
    }

    public boolean isEmpty() {
        for (Integer percent : percents) {
            if (null != percent) {
                return false;
            }
        }
        return true;
    }
}
