// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.service;

import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.SelectOptionDto;
import com.company.product.libs.vme.model.ServerDto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The in-memory manager that VmeService answers from: the managers that answer, instances with
 * their servers, hosts, clusters, networks, datastores and the placement strategies offered. The
 * start or a test fills it.
 */
public final class VmeInventory {

    static final Set<String> MANAGERS = ConcurrentHashMap.newKeySet();
    static final Map<Long, InstanceDto> INSTANCES = new ConcurrentHashMap<>();
    static final Map<Long, ServerDto> SERVERS = new ConcurrentHashMap<>();
    static final Map<Long, ClusterDto> CLUSTERS = new ConcurrentHashMap<>();
    static final Map<Long, DataStoreDto> DATASTORES = new ConcurrentHashMap<>();
    static final List<NetworkDto> NETWORKS = new CopyOnWriteArrayList<>();
    static final List<SelectOptionDto> PLACEMENT_STRATEGIES = new CopyOnWriteArrayList<>();
    static final AtomicLong NEXT_ID = new AtomicLong(1000);

    private VmeInventory() {
    }

    /** A manager (API address) that answers. */
    public static void addManager(String host) {
        MANAGERS.add(host);
    }

    /** An instance; its servers are added with addServer. */
    public static void addInstance(InstanceDto instance) {
        INSTANCES.put(instance.getId(), instance);
    }

    /** A server: a host, or the server behind an instance. */
    public static void addServer(ServerDto server) {
        SERVERS.put(server.getId(), server);
    }

    public static void addCluster(ClusterDto cluster) {
        CLUSTERS.put(cluster.getId(), cluster);
    }

    public static void addDatastore(DataStoreDto datastore) {
        DATASTORES.put(datastore.getId(), datastore);
    }

    public static void addNetwork(NetworkDto network) {
        NETWORKS.add(network);
    }

    public static void addPlacementStrategy(SelectOptionDto option) {
        PLACEMENT_STRATEGIES.add(option);
    }

    /** The instances that the manager holds. */
    public static java.util.Collection<InstanceDto> instances() {
        return INSTANCES.values();
    }

    static long nextId() {
        return NEXT_ID.incrementAndGet();
    }
}
