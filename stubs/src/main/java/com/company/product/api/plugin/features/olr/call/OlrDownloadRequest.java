// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;

import java.util.List;

public class OlrDownloadRequest extends DownloadRequest {
    public enum ENCODING {
        DEFAULT
    }

    /**
     * An option that goes with a download, such as how restored user accounts are set up.
     */
    public interface DownloadOption {
    }

    private ENCODING encoding;
    private List<DownloadOption> options;

    public ENCODING getEncoding() {
        return encoding;
    }

    public OlrDownloadRequest setEncoding(ENCODING encoding) {
        this.encoding = encoding;
        return this;
    }

    public List<DownloadOption> getOptions() {
        return options;
    }

    public OlrDownloadRequest setOptions(List<DownloadOption> options) {
        this.options = options;
        return this;
    }
}
