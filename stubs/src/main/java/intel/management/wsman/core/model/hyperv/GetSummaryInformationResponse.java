// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

public class GetSummaryInformationResponse {
    public static class SummaryInformation {
        private final String guestOperatingSystem;
        private final int numberOfProcessors;

        public SummaryInformation(String guestOperatingSystem, int numberOfProcessors) {
            this.guestOperatingSystem = guestOperatingSystem;
            this.numberOfProcessors = numberOfProcessors;
        }

        public String getGuestOperatingSystem() {
            return guestOperatingSystem;
        }

        public int getNumberOfProcessors() {
            return numberOfProcessors;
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
