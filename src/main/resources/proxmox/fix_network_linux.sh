#!/bin/bash
# Runs in the recovered Linux guest on its first boot, before the network starts
# (fix_network_linux.service). The recovered VM has new network cards: new MAC addresses and often
# new names. Each configured interface name that no longer exists is given to the next present
# card that has no configuration, in order, in ifcfg files, NetworkManager keyfiles, netplan and
# /etc/network/interfaces; MAC addresses bound in these files are dropped. Then the service
# disables itself.

udevadm settle 2>/dev/null
rm -f /etc/udev/rules.d/70-persistent-net.rules

shopt -s nullglob
IFCFG=(/etc/sysconfig/network-scripts/ifcfg-* /etc/sysconfig/network/ifcfg-*)
NETPLAN=(/etc/netplan/*.yaml)
FILES=()
for f in "${IFCFG[@]}" /etc/NetworkManager/system-connections/* "${NETPLAN[@]}" /etc/network/interfaces /etc/network/interfaces.d/*; do
    [ -f "$f" ] && FILES+=("$f")
done
[ ${#FILES[@]} -gt 0 ] || { systemctl disable fix_network_linux.service; exit 0; }

# the names the configuration files use
configured=$( {
    sed -n 's/^DEVICE=["'\'']\?\([^"'\'' ]*\).*/\1/p; s/^interface-name=//p; s/^iface \([^ ]*\) .*/\1/p' "${FILES[@]}"
    for f in "${IFCFG[@]}"; do echo "${f##*ifcfg-}"; done
    [ ${#NETPLAN[@]} -gt 0 ] && awk '/^  ethernets:/ {e = 1; next} /^[^ ]|^  ?[^ ]/ {e = 0}
        e && /^    [^ ].*:$/ {sub(/^ +/, ""); sub(/:$/, ""); print}' "${NETPLAN[@]}"
    } | grep -v '^lo$' | sort -u)

present=$(for dev in /sys/class/net/*; do [ -e "$dev/device" ] && echo "${dev##*/}"; done | sort)
missing=$(for name in $configured; do [ -e "/sys/class/net/$name" ] || echo "$name"; done)
free=$(for name in $present; do printf '%s\n' "$configured" | grep -qx "$name" || echo "$name"; done)

set -- $free
for old in $missing; do
    [ $# -gt 0 ] || break
    new=$1
    shift
    for f in "${FILES[@]}"; do
        sed -i -e "s/\\b$old\\b/$new/g" -e '/^ *match:$/{N;/\n *macaddress:[^\n]*$/d}' \
            -e '/^HWADDR=/d; /^MACADDR=/d; /^mac-address=/d; /^ *macaddress:/d' "$f"
        case "$f" in */ifcfg-"$old") mv "$f" "${f%-*}-$new" ;; esac
    done
    echo "network interface $old is now $new"
done

command -v netplan >/dev/null && netplan generate
systemctl disable fix_network_linux.service
exit 0
