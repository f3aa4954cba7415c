package com.ralvidex.nbr.controller.proxmox.utils;

public class Vm {
}
