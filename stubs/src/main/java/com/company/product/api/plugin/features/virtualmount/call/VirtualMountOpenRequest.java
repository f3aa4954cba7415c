// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;

import java.util.List;

public class VirtualMountOpenRequest extends FlrOpenRequest {
    private List<String> selectedDisks;
    private boolean parallelIscsiCommands;

    public List<String> getSelectedDisks() {
        return selectedDisks;
    }

    public VirtualMountOpenRequest setSelectedDisks(List<String> selectedDisks) {
        this.selectedDisks = selectedDisks;
        return this;
    }

    public boolean isParallelIscsiCommands() {
        return parallelIscsiCommands;
    }

    public VirtualMountOpenRequest setParallelIscsiCommands(boolean parallelIscsiCommands) {
        this.parallelIscsiCommands = parallelIscsiCommands;
        return this;
    }
}
