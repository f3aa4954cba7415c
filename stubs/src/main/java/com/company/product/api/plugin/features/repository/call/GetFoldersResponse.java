// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import java.util.List;

public class GetFoldersResponse extends RepositoryResponse {
    private List<String> folders;

    public GetFoldersResponse(List<String> folders) {
        this.folders = folders;
    }

    public GetFoldersResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }
}
