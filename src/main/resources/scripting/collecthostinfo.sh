#!/bin/bash
# Collects the host info of a Linux machine for a physical machine backup. The Transporter runs it
# as an EXECUTE script; the controller hands its output on as the raw host info.
# Output: Java properties, one "key=value" a line, named after the fields of the host info:
#   hostName, osType, osName, osVersion, biosType (bios|efi), biosId, coreCount, memorySize (MB),
#   disk.N.id|name|size (bytes)|controllerType (IDE|SCSI|SATA|NVME),
#   volume.N.path|vgName|diskId|boot (true|false), nic.N.name|mac,
#   workstation (true|false), workstationIndicators (the indicators that matched, comma-separated).
# The controller fills in the su password (escaped for double quotes) and the workstation
# detection indicators to skip (comma-separated, [a-z0-9,-]).

SU_PASSWORD="<password>"
SKIP_INDICATORS=",<skip_indicators>,"

export LC_ALL=C

# Runs a command as root: directly when the user is root, otherwise through sudo with the password.
as_root() {
    if [ "$(id -u)" = "0" ]; then
        "$@"
    else
        printf '%s\n' "$SU_PASSWORD" | sudo -S -p '' "$@"
    fi
}

# Prints "key=value" when the value is not empty.
prop() {
    [ -n "$2" ] && printf '%s=%s\n' "$1" "$2"
}

# The value of a pair KEY="value" in a line of `lsblk -P` output.
pair() {
    printf '%s\n' "$2" | sed -n "s/.*\\b$1=\"\\([^\"]*\\)\".*/\\1/p"
}

# --- machine ---
prop hostName "$(hostname 2>/dev/null || uname -n)"
prop osType LINUX
if [ -r /etc/os-release ]; then
    os_name=$(. /etc/os-release; echo "${PRETTY_NAME:-$NAME}")
    os_version=$(. /etc/os-release; echo "$VERSION_ID")
elif [ -r /etc/redhat-release ]; then
    os_name=$(head -1 /etc/redhat-release)
fi
prop osName "${os_name:-$(uname -s)}"
prop osVersion "${os_version:-$(uname -r)}"
if [ -d /sys/firmware/efi ]; then bios_type=efi; else bios_type=bios; fi
prop biosType "$bios_type"
bios_id=$(as_root cat /sys/class/dmi/id/product_uuid 2>/dev/null)
[ -z "$bios_id" ] && bios_id=$(as_root dmidecode -s system-uuid 2>/dev/null | grep -v '^#' | head -1)
prop biosId "$(printf '%s' "$bios_id" | tr 'A-Z' 'a-z')"
prop coreCount "$(nproc --all 2>/dev/null || grep -c '^processor' /proc/cpuinfo)"
prop memorySize "$(awk '/^MemTotal:/ {print int($2 / 1024)}' /proc/meminfo)"

# --- disks and the volumes on them ---
# The boot volume holds the boot loader: the EFI system partition, else /boot, else /.
boot_mount=/
for m in /boot /boot/efi; do
    [ "$m" = /boot/efi ] && [ "$bios_type" != efi ] && continue
    mountpoint -q "$m" 2>/dev/null && boot_mount=$m
done

d=0
v=0
seen_volumes=" "
while read -r disk_line; do
    name=$(pair NAME "$disk_line")
    # no memory-backed disks (zram, ram) and none without media
    case "$name" in ""|zram*|ram*) continue ;; esac
    [ "$(pair SIZE "$disk_line")" = 0 ] && continue
    tran=$(pair TRAN "$disk_line")
    id=$(pair WWN "$disk_line")
    [ -z "$id" ] && id=$(pair SERIAL "$disk_line")
    [ -z "$id" ] && id=$name
    case "$tran" in
        sata) controller=SATA ;;
        nvme) controller=NVME ;;
        ata|pata|ide) controller=IDE ;;
        *) case "$name" in nvme*) controller=NVME ;; hd*) controller=IDE ;; *) controller=SCSI ;; esac ;;
    esac
    prop "disk.$d.id" "$id"
    prop "disk.$d.name" "/dev/$name"
    prop "disk.$d.size" "$(pair SIZE "$disk_line")"
    prop "disk.$d.controllerType" "$controller"
    d=$((d + 1))

    # Partitions and logical volumes on this disk; a volume spanning disks counts on the first.
    while read -r vol_line; do
        kname=$(pair KNAME "$vol_line")
        [ -n "$kname" ] || continue
        case "$seen_volumes" in *" $kname "*) continue ;; esac
        seen_volumes="$seen_volumes$kname "
        path="/dev/$kname"
        vg=""
        if [ "$(pair TYPE "$vol_line")" = lvm ]; then
            udev=$(udevadm info --query=property --name="/dev/$kname" 2>/dev/null)
            vg=$(printf '%s\n' "$udev" | sed -n 's/^DM_VG_NAME=//p')
            lv=$(printf '%s\n' "$udev" | sed -n 's/^DM_LV_NAME=//p')
            [ -n "$vg" ] && [ -n "$lv" ] && path="/dev/$vg/$lv"
        fi
        boot=false
        [ "$(pair MOUNTPOINT "$vol_line")" = "$boot_mount" ] && boot=true
        prop "volume.$v.path" "$path"
        prop "volume.$v.vgName" "$vg"
        prop "volume.$v.diskId" "$id"
        prop "volume.$v.boot" "$boot"
        v=$((v + 1))
    done <<EOF
$(lsblk -nP -o KNAME,TYPE,MOUNTPOINT "/dev/$name" 2>/dev/null | grep -E 'TYPE="(part|lvm)"')
EOF
done <<EOF
$(lsblk -dbnP -o NAME,SIZE,TYPE,TRAN,SERIAL,WWN 2>/dev/null | grep 'TYPE="disk"')
EOF

# --- network cards (physical ones: not under /sys/devices/virtual) ---
n=0
for dev in /sys/class/net/*; do
    [ -e "$dev/device" ] || continue
    prop "nic.$n.name" "$(basename "$dev")"
    prop "nic.$n.mac" "$(cat "$dev/address" 2>/dev/null)"
    n=$((n + 1))
done

# --- workstation detection: each indicator can be skipped by its name ---
indicators=""
indicator() {
    case "$SKIP_INDICATORS" in *",$1,"*) return ;; esac
    if eval "$2" >/dev/null 2>&1; then indicators="$indicators${indicators:+,}$1"; fi
}
# desktop, laptop and tablet chassis types of the SMBIOS specification
indicator chassis 'grep -qxE "3|4|5|6|7|8|9|10|13|14|15|16|30|31|32|35|36" /sys/class/dmi/id/chassis_type'
indicator battery 'ls -d /sys/class/power_supply/BAT*'
indicator display-manager 'test -e /etc/X11/default-display-manager || systemctl is-enabled display-manager.service'
indicator os-name 'printf "%s\n" "$os_name" | grep -qiE "desktop|workstation"'
if [ -n "$indicators" ]; then prop workstation true; else prop workstation false; fi
prop workstationIndicators "$indicators"
exit 0
