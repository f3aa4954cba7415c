// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** The firewall of a VM as JSON texts: aliases, IP sets, rules and options. */
public class FirewallConfig {
    private final String aliases;
    private final String ipset;
    private final String rules;
    private final String options;

    public FirewallConfig(String aliases, String ipset, String rules, String options) {
        this.aliases = aliases;
        this.ipset = ipset;
        this.rules = rules;
        this.options = options;
    }

    public String getAliases() {
        return aliases;
    }

    public String getIpset() {
        return ipset;
    }

    public String getRules() {
        return rules;
    }

    public String getOptions() {
        return options;
    }
}
