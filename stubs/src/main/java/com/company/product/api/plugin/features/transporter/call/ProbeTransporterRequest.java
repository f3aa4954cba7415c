// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class ProbeTransporterRequest {
    private TransporterHostInfo transporter;
    private int retries;
    private int retryIntervalInMilliseconds;
    private int timeoutInMilliseconds;
    private int writeTimeoutInMilliseconds;

    public static Builder builder() {
        return new Builder();
    }

    public TransporterHostInfo getTransporter() {
        return transporter;
    }

    public int getRetries() {
        return retries;
    }

    public int getRetryIntervalInMilliseconds() {
        return retryIntervalInMilliseconds;
    }

    public int getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    public int getWriteTimeoutInMilliseconds() {
        return writeTimeoutInMilliseconds;
    }

    public static class Builder {
        private final ProbeTransporterRequest request = new ProbeTransporterRequest();

        public Builder transporter(TransporterHostInfo transporter) {
            request.transporter = transporter;
            return this;
        }

        public Builder retries(int retries) {
            request.retries = retries;
            return this;
        }

        public Builder retryIntervalInMilliseconds(int retryIntervalInMilliseconds) {
            request.retryIntervalInMilliseconds = retryIntervalInMilliseconds;
            return this;
        }

        public Builder timeoutInMilliseconds(int timeoutInMilliseconds) {
            request.timeoutInMilliseconds = timeoutInMilliseconds;
            return this;
        }

        public Builder writeTimeoutInMilliseconds(int writeTimeoutInMilliseconds) {
            request.writeTimeoutInMilliseconds = writeTimeoutInMilliseconds;
            return this;
        }

        public ProbeTransporterRequest build() {
            return request;
        }
    }
}
