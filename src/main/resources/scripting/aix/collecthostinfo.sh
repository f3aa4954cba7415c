#!/bin/ksh
# Collects the host info of an AIX machine for a physical machine backup. The Transporter runs it
# as an EXECUTE script; the controller hands its output on as the raw host info.
# Output: Java properties, one "key=value" a line, the same keys as the Linux script:
#   hostName, osType, osName, osVersion, biosId, coreCount, memorySize (MB),
#   disk.N.id|name|size (bytes)|controllerType, volume.N.path|vgName|diskId|boot, nic.N.name|mac,
#   workstation. AIX machines have no BIOS or EFI firmware, so biosType is not printed.
# The controller fills in the su password (escaped for double quotes).

SU_PASSWORD="<password>"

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

# --- machine ---
prop hostName "$(hostname)"
prop osType AIX
prop osName "AIX $(uname -v).$(uname -r)"
prop osVersion "$(oslevel -s 2>/dev/null)"
bios_id=$(lsattr -El sys0 -a os_uuid -F value 2>/dev/null)
prop biosId "${bios_id:-$(uname -u)}"
prop coreCount "$(lsdev -Cc processor -S Available 2>/dev/null | wc -l | tr -d ' ')"
realmem_kb=$(lsattr -El sys0 -a realmem -F value 2>/dev/null)
[ -n "$realmem_kb" ] && prop memorySize "$((realmem_kb / 1024))"

# --- disks: unique id, else PVID, else the device name ---
d=0
disk_ids=""
for name in $(lsdev -Cc disk -S Available -F name 2>/dev/null); do
    id=$(lsattr -El "$name" -a unique_id -F value 2>/dev/null)
    [ -z "$id" ] && id=$(lspv 2>/dev/null | awk -v n="$name" '$1 == n && $2 != "none" {print $2}')
    [ -z "$id" ] && id=$name
    size_mb=$(as_root bootinfo -s "$name" 2>/dev/null)
    case "$(lsdev -l "$name" -F parent 2>/dev/null)" in
        nvme*) controller=NVME ;;
        sata*) controller=SATA ;;
        *) controller=SCSI ;;
    esac
    prop "disk.$d.id" "$id"
    prop "disk.$d.name" "/dev/$name"
    [ -n "$size_mb" ] && prop "disk.$d.size" "$((size_mb * 1048576))"
    prop "disk.$d.controllerType" "$controller"
    disk_ids="$disk_ids$name=$id "
    d=$((d + 1))
done

# --- volumes: the logical volumes of the active volume groups; the boot LV is the boot volume ---
v=0
for vg in $(lsvg -o 2>/dev/null); do
    while read -r lv type; do
        [ -n "$lv" ] || continue
        first_pv=$(lslv -l "$lv" 2>/dev/null | awk 'NR > 2 {print $1; exit}')
        disk_id=$(printf '%s\n' $disk_ids | sed -n "s/^$first_pv=//p")
        boot=false
        [ "$type" = boot ] && boot=true
        prop "volume.$v.path" "/dev/$lv"
        prop "volume.$v.vgName" "$vg"
        prop "volume.$v.diskId" "$disk_id"
        prop "volume.$v.boot" "$boot"
        v=$((v + 1))
    done <<EOF
$(lsvg -l "$vg" 2>/dev/null | awk 'NR > 2 {print $1, $2}')
EOF
done

# --- network cards: the MAC address is printed as 12 hex digits, written here with colons ---
n=0
for ent in $(lsdev -Cc adapter -S Available -F name 2>/dev/null | grep '^ent'); do
    mac=$(lscfg -vl "$ent" 2>/dev/null | sed -n 's/.*Network Address\.*//p' | head -1 |
        tr 'A-F' 'a-f' | sed 's/\(..\)/\1:/g; s/:$//')
    prop "nic.$n.name" "$ent"
    prop "nic.$n.mac" "$mac"
    n=$((n + 1))
done

# AIX runs on servers only.
prop workstation false
exit 0
