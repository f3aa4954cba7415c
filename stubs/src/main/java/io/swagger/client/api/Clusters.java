// Stands in for the transport of the Nutanix REST clients: resolves the in-memory cluster that a client points at and checks its credentials.
package io.swagger.client.api;

import io.swagger.client.Inventory;

import nutanix.v2.ApiClient2;
import nutanix.v2.auth.Authentication;
import nutanix.v2.auth.HttpBasicAuth;
import nutanix.v3.ApiClient3;

final class Clusters {

    private Clusters() {
    }

    static Inventory.Cluster of(ApiClient2 client) throws nutanix.v2.ApiException {
        Inventory.Cluster cluster = Inventory.lookup(client.getBasePath());
        if (null == cluster) {
            throw new nutanix.v2.ApiException(0, "No route to " + client.getBasePath());
        }
        Authentication auth = client.getAuthentications().get("basic");
        HttpBasicAuth basic = auth instanceof HttpBasicAuth ? (HttpBasicAuth) auth : new HttpBasicAuth();
        if (!cluster.authenticate(basic.getUsername(), basic.getPassword())) {
            throw new nutanix.v2.ApiException(401, "Unauthorized");
        }
        return cluster;
    }

    static Inventory.Cluster of(ApiClient3 client) throws nutanix.v3.ApiException {
        Inventory.Cluster cluster = Inventory.lookup(client.getBasePath());
        if (null == cluster) {
            throw new nutanix.v3.ApiException(0, "No route to " + client.getBasePath());
        }
        nutanix.v3.auth.Authentication auth = client.getAuthentications().get("basicAuth");
        nutanix.v3.auth.HttpBasicAuth basic = auth instanceof nutanix.v3.auth.HttpBasicAuth ? (nutanix.v3.auth.HttpBasicAuth) auth : new nutanix.v3.auth.HttpBasicAuth();
        if (!cluster.authenticate(basic.getUsername(), basic.getPassword())) {
            throw new nutanix.v3.ApiException(401, "Unauthorized");
        }
        return cluster;
    }

    static nutanix.v2.ApiException notFound(String what) {
        return new nutanix.v2.ApiException(404, what + " not found");
    }

    static nutanix.v3.ApiException notFound3(String what) {
        return new nutanix.v3.ApiException(404, what + " not found");
    }
}
