// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public interface LogService {
    Logger getDefaultLogger();

    Logger getLoggerDump();

    ILoggerFactory getLoggerFactory();

    boolean isLogPasswords();
}
