#!/bin/bash
# Runs in the recovered Linux guest on its first boot (install_qemu_guest_agent.service): installs
# the QEMU guest agent with the guest's package manager, starts it and disables this service. On
# failure the service stays enabled and tries again on the next boot.

install_agent() {
    if command -v apt-get >/dev/null; then
        DEBIAN_FRONTEND=noninteractive apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y qemu-guest-agent
    elif command -v dnf >/dev/null; then
        dnf install -y qemu-guest-agent
    elif command -v yum >/dev/null; then
        yum install -y qemu-guest-agent
    elif command -v zypper >/dev/null; then
        zypper --non-interactive install qemu-guest-agent
    else
        echo "no known package manager" >&2
        return 1
    fi
}

if ! command -v qemu-ga >/dev/null && [ ! -x /usr/bin/qemu-ga ] && [ ! -x /usr/sbin/qemu-ga ]; then
    tries=0
    until install_agent; do
        tries=$((tries + 1))
        [ "$tries" -ge 5 ] && exit 1
        sleep 30
    done
fi
systemctl enable qemu-guest-agent.service 2>/dev/null
systemctl start qemu-guest-agent.service || exit 1
systemctl disable install_qemu_guest_agent.service
exit 0
