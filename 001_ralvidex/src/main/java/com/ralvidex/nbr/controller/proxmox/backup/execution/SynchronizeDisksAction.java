package com.ralvidex.nbr.controller.proxmox.backup.execution;

public class SynchronizeDisksAction extends com.ralvidex.nbr.controller.proxmox.execution.DataActionBase {
}
