// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

public class GetLibraryInfoRequest extends AbstractLibraryRequest {
    private Integer timeoutSeconds;

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public GetLibraryInfoRequest setTimeoutSeconds(Integer timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}
