// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** A request to a real-time replication service, sent as JSON: its id, its command and the fields of the subclass. */
public abstract class AbstractJsonRequest {
    private String id;
    private final Constants.COMMAND command;

    protected AbstractJsonRequest(Constants.COMMAND command) {
        this.command = command;
    }

    public String getId() {
        return id;
    }

    public AbstractJsonRequest setId(String id) {
        this.id = id;
        return this;
    }

    public Constants.COMMAND getCommand() {
        return command;
    }

    public String toJson(boolean pretty) {
        GsonBuilder builder = new GsonBuilder();
        if (pretty) {
            builder.setPrettyPrinting();
        }
        Gson gson = builder.create();
        return gson.toJson(this);
    }
}
