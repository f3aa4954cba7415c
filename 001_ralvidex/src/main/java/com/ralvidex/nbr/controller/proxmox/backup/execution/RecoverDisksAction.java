package com.ralvidex.nbr.controller.proxmox.backup.execution;

public class RecoverDisksAction extends com.ralvidex.nbr.controller.proxmox.execution.DataActionBase {
}
