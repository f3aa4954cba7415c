// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.metadata;

import java.io.File;

public class ProductMetadata {
    private String productName;
    private String productCompany;
    private String createdByName;
    private String version;
    private String shortVersion;
    private String userAgent;
    private File pluginLocalStorage;

    public String getProductName() {
        return productName;
    }

    public ProductMetadata setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getProductCompany() {
        return productCompany;
    }

    public ProductMetadata setProductCompany(String productCompany) {
        this.productCompany = productCompany;
        return this;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public ProductMetadata setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public ProductMetadata setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getShortVersion() {
        return shortVersion;
    }

    public ProductMetadata setShortVersion(String shortVersion) {
        this.shortVersion = shortVersion;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public ProductMetadata setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public File getPluginLocalStorage() {
        return pluginLocalStorage;
    }

    public ProductMetadata setPluginLocalStorage(File pluginLocalStorage) {
        this.pluginLocalStorage = pluginLocalStorage;
        return this;
    }
}
