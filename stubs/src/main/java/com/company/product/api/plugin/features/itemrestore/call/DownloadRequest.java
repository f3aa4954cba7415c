// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;

import java.io.OutputStream;

public class DownloadRequest extends Request {
    public enum OUTPUT_TYPE {
        FILE_RAW
    }

    private String[] paths;
    private OutputStream stream;
    private DownloadProgressListener listener;
    private String comment;
    private OUTPUT_TYPE outputType;

    public String[] getPaths() {
        return paths;
    }

    public DownloadRequest setPaths(String[] paths) {
        this.paths = paths;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public DownloadRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public DownloadProgressListener getListener() {
        return listener;
    }

    public DownloadRequest setListener(DownloadProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public DownloadRequest setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public DownloadRequest setOutputType(OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }
}
