// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

/** A cluster (server group) of hosts, with its configuration. */
public class ClusterDto {
    private Long id;
    private String name;
    private Config config;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /** The cluster configuration: whether High Availability is off. */
    public static class Config {
        private Boolean notHighAvailability;

        public Boolean getNotHighAvailability() {
            return notHighAvailability;
        }

        public void setNotHighAvailability(Boolean notHighAvailability) {
            this.notHighAvailability = notHighAvailability;
        }
    }
}
