/*
 * Operation kinds; getResult receives one of them as its action argument.
 */
package com.ralvidex.nbr.controller.backup.olr;

public enum OlrAction {
    OPEN,
    LIST,
    SEARCH,
    DETAIL,
    RECOVER,
    DOWNLOAD
}
