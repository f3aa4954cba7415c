package com.ralvidex.nbr.controller.proxmox.backup.execution;

public class TapeRecoverDisksAction extends com.ralvidex.nbr.controller.proxmox.execution.DataActionBase {
}
