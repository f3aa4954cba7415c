#!/bin/bash
# Usage: prepare_vm_windows.sh <vmid>
# Runs on the Proxmox host, from the folder the guest tool files were uploaded to, with the
# recovered VM stopped. Mounts the guest's Windows partition, copies the installer scripts, the
# VirtIO guest tools installer, the publisher certificate and the staged XP/2003 drivers into the
# local group policy's startup script folder, and registers Install_Qemu_Guest_Agent.bat there as a
# machine startup script, so it runs on the first boot. For XP/2003 (drivers/VARIANT.txt) the
# VirtIO disk driver is also made a boot driver offline (needs hivexregedit), because the boot disk
# is a VirtIO disk there. Exits 0 when all of that is in place.

VMID=$1
HERE=$(cd "$(dirname "$0")" && pwd)
MNT=$HERE/root
BAT=Install_Qemu_Guest_Agent.bat

qm status "$VMID" | grep -q 'status: stopped' || { echo "VM $VMID is not stopped" >&2; exit 1; }
DISK=$(bash "$HERE/find_boot_disk_path.sh" "$VMID") || exit 1
bash "$HERE/mount_root_partition.sh" "$DISK" "$MNT" windows >/dev/null || exit 1
trap 'bash "$HERE/mount_root_partition.sh" --umount "$MNT"' EXIT

# Path names on NTFS are matched case-insensitively by Windows, not here: look them up.
ipath() {
    local dir=$1 part
    shift
    for part in "$@"; do
        found=$(find "$dir" -mindepth 1 -maxdepth 1 -iname "$part" -print -quit 2>/dev/null)
        dir=${found:-$dir/$part}
    done
    echo "$dir"
}

SYSTEM32=$(ipath "$MNT" Windows System32)
GPO=$(ipath "$SYSTEM32" GroupPolicy)
SCRIPTS=$(ipath "$GPO" Machine Scripts)
STARTUP=$(ipath "$SCRIPTS" Startup)
mkdir -p "$STARTUP" || exit 1
cp "$HERE/Install_Qemu_Guest_Agent.ps1" "$HERE/$BAT" "$STARTUP/" || exit 1
for f in "$HERE"/*.exe "$HERE"/*.cer; do
    [ -f "$f" ] && { cp "$f" "$STARTUP/" || exit 1; }
done
[ -d "$HERE/drivers" ] && { cp -r "$HERE/drivers" "$STARTUP/" || exit 1; }

# scripts.ini: add the batch file as the next [Startup] entry (Windows may have written it as UTF-16).
INI=$(ipath "$SCRIPTS" scripts.ini)
if [ -f "$INI" ] && [ "$(head -c 2 "$INI" | od -An -tx1 | tr -d ' ')" = fffe ]; then
    iconv -f UTF-16 -t UTF-8 "$INI" > "$INI.new" && mv "$INI.new" "$INI"
fi
[ -f "$INI" ] || : > "$INI"
awk -v cmd="$BAT" '
    function add() { printf "%dCmdLine=%s\r\n%dParameters=\r\n", n, cmd, n; added = 1 }
    { sub(/\r$/, "") }
    /^\[/ { if (in_startup && !added) add(); in_startup = (tolower($0) == "[startup]") }
    in_startup && /^[0-9]+CmdLine=/ { n++ }
    { printf "%s\r\n", $0 }
    END { if (!added) { if (!in_startup) printf "[Startup]\r\n"; add() } }
' "$INI" > "$INI.new" && mv "$INI.new" "$INI" || exit 1

# gpt.ini: name the scripts extension and raise the version, so that the policy is applied again.
GPT=$(ipath "$GPO" gpt.ini)
EXT='[{42B5FAAE-6536-11D2-AE5A-0060B0EE8C3A}{40B6664F-4972-11D1-A7CA-0000F87571E3}]'
[ -f "$GPT" ] || printf '[General]\r\ngPCMachineExtensionNames=\r\nVersion=0\r\n' > "$GPT"
grep -q '^gPCMachineExtensionNames=' "$GPT" || printf 'gPCMachineExtensionNames=\r\n' >> "$GPT"
grep -q '^Version=' "$GPT" || printf 'Version=0\r\n' >> "$GPT"
grep -qi '42B5FAAE-6536-11D2-AE5A-0060B0EE8C3A' "$GPT" || sed -i "s/^gPCMachineExtensionNames=/&$EXT/" "$GPT"
version=$(sed -n 's/^Version=\([0-9]*\).*/\1/p' "$GPT" | head -1)
sed -i "s/^Version=.*/Version=$((${version:-0} + 1))\r/" "$GPT" || exit 1

# XP/2003: the VirtIO disk driver as a boot driver, bound to the VirtIO block device.
if [ -f "$HERE/drivers/VARIANT.txt" ]; then
    command -v hivexregedit >/dev/null || { echo "hivexregedit is missing: cannot add the VirtIO disk driver" >&2; exit 1; }
    [ -f "$HERE/drivers/viostor/viostor.sys" ] || { echo "viostor.sys is not staged" >&2; exit 1; }
    cp "$HERE/drivers/viostor/viostor.sys" "$(ipath "$SYSTEM32" drivers)/viostor.sys" || exit 1
    HIVE=$(ipath "$SYSTEM32" config SYSTEM)
    current=$(hivexget "$HIVE" '\Select' Current 2>/dev/null)
    CS=$(printf 'ControlSet%03d' "${current:-1}")
    {
        echo 'Windows Registry Editor Version 5.00'
        for id in 'pci#ven_1af4&dev_1001' 'pci#ven_1af4&dev_1042'; do
            echo
            echo "[HKEY_LOCAL_MACHINE\\SYSTEM\\$CS\\Control\\CriticalDeviceDatabase\\$id]"
            echo '"Service"="viostor"'
            echo '"ClassGUID"="{4D36E97B-E325-11CE-BFC1-08002BE10318}"'
        done
        echo
        echo "[HKEY_LOCAL_MACHINE\\SYSTEM\\$CS\\Services\\viostor]"
        echo '"Type"=dword:00000001'
        echo '"Start"=dword:00000000'
        echo '"ErrorControl"=dword:00000001'
        echo '"Group"="SCSI miniport"'
        echo '"ImagePath"="system32\\drivers\\viostor.sys"'
    } > "$HERE/viostor.reg"
    hivexregedit --merge --prefix 'HKEY_LOCAL_MACHINE\SYSTEM' "$HIVE" "$HERE/viostor.reg" || exit 1
fi
echo "guest tools staged for the first boot of VM $VMID"
exit 0
