// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification.hints;

public class ConnectionHint implements Hint {
    private final String connection;

    private ConnectionHint(String connection) {
        this.connection = connection;
    }

    public static ConnectionHint transporterToHost() {
        return new ConnectionHint("transporter-host");
    }

    public static ConnectionHint transporterToTransporter() {
        return new ConnectionHint("transporter-transporter");
    }

    @Override
    public String toString() {
        return connection;
    }
}
