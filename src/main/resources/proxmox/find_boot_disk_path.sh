#!/bin/bash
# Usage: find_boot_disk_path.sh <vmid>
# Runs on the Proxmox host. Prints the host path of the VM's boot disk: the first disk of the boot
# order (or of the legacy bootdisk setting, or else the first disk of the config), resolved with
# pvesm. Exits 1 when the VM has no such disk.

VMID=$1
CONF=$(qm config "$VMID") || exit 1

order=$(printf '%s\n' "$CONF" | sed -n 's/^boot:.*order=\([^,]*\).*/\1/p' | tr ';' ' ')
order="$order $(printf '%s\n' "$CONF" | sed -n 's/^bootdisk: *//p')"
order="$order $(printf '%s\n' "$CONF" | sed -n 's/^\(\(ide\|sata\|scsi\|virtio\)[0-9]\+\):.*/\1/p')"

for dev in $order; do
    case "$dev" in ide*|sata*|scsi*|virtio*) ;; *) continue ;; esac
    line=$(printf '%s\n' "$CONF" | sed -n "s/^$dev: *//p")
    case "$line" in ""|none*|cdrom*|*media=cdrom*) continue ;; esac
    path=$(pvesm path "${line%%,*}" 2>/dev/null) || continue
    echo "$path"
    exit 0
done
echo "VM $VMID has no boot disk" >&2
exit 1
