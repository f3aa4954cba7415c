// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount;

import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.misc.GenericException;

public interface VirtualMountSession {
    VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException;

    VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException;

    VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException;

    VirtualMountListResult list(ListRequest request) throws GenericException;

    VirtualMountSearchResult search(VirtualMountSearchRequest request) throws GenericException;

    void close();
}
