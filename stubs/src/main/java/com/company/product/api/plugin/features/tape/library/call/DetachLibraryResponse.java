// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

public class DetachLibraryResponse {
}
