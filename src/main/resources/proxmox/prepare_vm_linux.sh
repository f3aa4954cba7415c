#!/bin/bash
# Usage: prepare_vm_linux.sh <vmid>
# Runs on the Proxmox host, from the folder the guest tool files were uploaded to, with the
# recovered VM stopped. Mounts the guest's root file system and installs two services into it that
# run on its first boot: fix_network_linux (fits the network configuration to the new network cards)
# and install_qemu_guest_agent. Exits 0 when both are in place.

VMID=$1
HERE=$(cd "$(dirname "$0")" && pwd)
MNT=$HERE/root

qm status "$VMID" | grep -q 'status: stopped' || { echo "VM $VMID is not stopped" >&2; exit 1; }
DISK=$(bash "$HERE/find_boot_disk_path.sh" "$VMID") || exit 1
bash "$HERE/mount_root_partition.sh" "$DISK" "$MNT" linux >/dev/null || exit 1
trap 'bash "$HERE/mount_root_partition.sh" --umount "$MNT"' EXIT

if [ ! -d "$MNT/etc/systemd/system" ]; then
    echo "the guest of VM $VMID does not use systemd" >&2
    exit 1
fi
mkdir -p "$MNT/usr/local/sbin" "$MNT/etc/systemd/system/multi-user.target.wants" || exit 1
for name in fix_network_linux install_qemu_guest_agent; do
    install -m 755 "$HERE/$name.sh" "$MNT/usr/local/sbin/$name.sh" || exit 1
    install -m 644 "$HERE/$name.service" "$MNT/etc/systemd/system/$name.service" || exit 1
    ln -sf "/etc/systemd/system/$name.service" "$MNT/etc/systemd/system/multi-user.target.wants/$name.service" || exit 1
done
# Files written here carry no SELinux label: have an enforcing guest relabel on its first boot.
grep -qs '^SELINUX=enforcing' "$MNT/etc/selinux/config" && touch "$MNT/.autorelabel"
echo "guest tools staged for the first boot of VM $VMID"
exit 0
