// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

public class ListRequest extends com.company.product.api.plugin.features.itemrestore.call.ListRequest {
}
