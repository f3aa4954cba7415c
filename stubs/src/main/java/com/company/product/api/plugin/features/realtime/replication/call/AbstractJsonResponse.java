// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.google.gson.Gson;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The answer of a real-time replication service, read from JSON into the fields of the subclass. */
public abstract class AbstractJsonResponse {
    private boolean successful;
    private String sessionId;
    private int errorCode;
    private String errorMessage;

    public boolean isSuccessful() {
        return successful;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The error that the code names, null when there is none. */
    public Constants.ERROR getError() {
        return Constants.ERROR.ofCode(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AbstractJsonResponse setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AbstractJsonResponse setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    /** Fills this response with the fields of a JSON answer. */
    public void fromJson(String json) {
        Object parsed = new Gson().fromJson(json, getClass());
        for (Class<?> type = getClass(); !Object.class.equals(type); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(this, field.get(parsed));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
