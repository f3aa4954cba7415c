// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;

public class UserRecoveryOption implements OlrDownloadRequest.DownloadOption {
    public enum ACCOUNT_STATE {
    }

    public enum PASSWORD_TYPE {
    }

    public enum PASSWORD_CHANGE_ON_LOGON {
    }

    private ACCOUNT_STATE accountState;
    private PASSWORD_TYPE passwordType;
    private PASSWORD_CHANGE_ON_LOGON passwordChangeOnLogon;

    public ACCOUNT_STATE getAccountState() {
        return accountState;
    }

    public UserRecoveryOption setAccountState(ACCOUNT_STATE accountState) {
        this.accountState = accountState;
        return this;
    }

    public PASSWORD_TYPE getPasswordType() {
        return passwordType;
    }

    public UserRecoveryOption setPasswordType(PASSWORD_TYPE passwordType) {
        this.passwordType = passwordType;
        return this;
    }

    public PASSWORD_CHANGE_ON_LOGON getPasswordChangeOnLogon() {
        return passwordChangeOnLogon;
    }

    public UserRecoveryOption setPasswordChangeOnLogon(PASSWORD_CHANGE_ON_LOGON passwordChangeOnLogon) {
        this.passwordChangeOnLogon = passwordChangeOnLogon;
        return this;
    }
}
