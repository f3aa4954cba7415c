// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class RepositoryRepairSpaceReclaimRequest extends RepositoryRequest {
}
