// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

public class GetSummaryInformationResponse {
    public static class SummaryInformation {
        private final String elementName;
        private final String guestOperatingSystem;
        private final int numberOfProcessors;
        private final long memoryUsage;
        private final Integer enabledState;

        public SummaryInformation(String elementName, String guestOperatingSystem, int numberOfProcessors, long memoryUsage, Integer enabledState) {
            this.elementName = elementName;
            this.guestOperatingSystem = guestOperatingSystem;
            this.numberOfProcessors = numberOfProcessors;
            this.memoryUsage = memoryUsage;
            this.enabledState = enabledState;
        }

        public String getElementName() {
            return elementName;
        }

        public String getGuestOperatingSystem() {
            return guestOperatingSystem;
        }

        public int getNumberOfProcessors() {
            return numberOfProcessors;
        }

        public long getMemoryUsage() {
            return memoryUsage;
        }

        public Integer getEnabledState() {
            return enabledState;
        }
    }

    private final SummaryInformation summaryInformation;

    public GetSummaryInformationResponse(SummaryInformation summaryInformation) {
        this.summaryInformation = summaryInformation;
    }

    public SummaryInformation getSummaryInformation() {
        return summaryInformation;
    }
}
