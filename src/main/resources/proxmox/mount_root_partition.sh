#!/bin/bash
# Usage: mount_root_partition.sh <disk path> <mount dir> linux|windows
#        mount_root_partition.sh --umount <mount dir>
# Runs on the Proxmox host with the VM stopped. Attaches the disk (a loop device for a block device,
# qemu-nbd for an image file or a storage URL), activates the guest's LVM volume groups, and mounts
# the partition or logical volume that holds the guest's system (linux: etc/fstab, windows:
# Windows/System32) on the mount dir; prints its device. What was attached is written to
# "<mount dir>.attached", so that --umount can undo it. Exits 1 when no system partition is found.

if [ "$1" = --umount ]; then
    MNT=$2
    umount "$MNT" 2>/dev/null
    if [ -f "$MNT.attached" ]; then
        tac "$MNT.attached" | while read -r kind what; do
            case "$kind" in
                vg) vgchange -an "$what" >/dev/null 2>&1 ;;
                nbd) qemu-nbd --disconnect "$what" >/dev/null 2>&1 ;;
                loop) losetup -d "$what" 2>/dev/null ;;
            esac
        done
        rm -f "$MNT.attached"
    fi
    exit 0
fi

DISK=$1
MNT=$2
OS=${3:-linux}
mkdir -p "$MNT"
: > "$MNT.attached"

if [ -b "$DISK" ]; then
    DEV=$(losetup -f -P --show "$DISK") || exit 1
    echo "loop $DEV" >> "$MNT.attached"
else
    format=raw
    [ -f "$DISK" ] && format=$(qemu-img info "$DISK" | sed -n 's/^file format: //p')
    modprobe nbd max_part=16
    DEV=""
    for n in /sys/class/block/nbd*; do
        case "$n" in *p[0-9]*) continue ;; esac
        [ "$(cat "$n/size")" = 0 ] && DEV=/dev/${n##*/} && break
    done
    [ -n "$DEV" ] && qemu-nbd --connect="$DEV" --format="${format:-raw}" "$DISK" || exit 1
    echo "nbd $DEV" >> "$MNT.attached"
fi
udevadm settle
sleep 1

is_system() {
    if [ "$OS" = windows ]; then
        ls -d "$MNT"/[Ww][Ii][Nn][Dd][Oo][Ww][Ss]/[Ss][Yy][Ss][Tt][Ee][Mm]32 >/dev/null 2>&1
    else
        [ -f "$MNT/etc/fstab" ]
    fi
}

candidates=""
for part in "${DEV}p"*; do
    [ -b "$part" ] || continue
    vg=$(pvs --noheadings -o vg_name "$part" 2>/dev/null | tr -d ' ')
    if [ -n "$vg" ]; then
        vgchange -ay "$vg" >/dev/null 2>&1 && echo "vg $vg" >> "$MNT.attached"
        candidates="$candidates $(ls -d /dev/"$vg"/* 2>/dev/null)"
    else
        candidates="$candidates $part"
    fi
done

for c in $candidates; do
    mount "$c" "$MNT" 2>/dev/null || mount -t ntfs3 -o force "$c" "$MNT" 2>/dev/null || continue
    if is_system; then
        echo "$c"
        exit 0
    fi
    umount "$MNT"
done
echo "no $OS system partition on $DISK" >&2
bash "$0" --umount "$MNT"
exit 1
