#!/bin/sh
# Stand-in for a USB disk plugged into the box (Linux, as root, where no udevd runs, e.g. a container):
# a small ext4 image, loop-mounted, and the record udev keeps for a USB disk (/run/udev/data/b<major>:<minor>,
# ID_BUS=usb). usbdrivedetector lists `df -l` and asks `udevadm info -q property -n <device>` for ID_BUS,
# ID_FS_LABEL; with the record, the real udevadm answers for the loop device as for a USB disk.
#   usb-disk.sh plug <image> <mount point> [label]   makes the image (1200 MB, sparse: the copy job wants 1 GB free), mounts it
#   usb-disk.sh unplug <mount point>
set -e
record() {
    echo "/run/udev/data/b$(cat /sys/class/block/$(basename "$(findmnt -n -o SOURCE "$1")")/dev)"
}
case "$1" in
plug)
    [ -f "$2" ] || { truncate -s 1200M "$2"; mkfs.ext4 -q -m 0 "$2"; }
    mkdir -p "$3"
    mount -o loop "$2" "$3"
    mkdir -p /run/udev/data
    printf 'E:ID_BUS=usb\nE:ID_FS_LABEL=%s\n' "${4:-USBDISK}" > "$(record "$3")"
    ;;
unplug)
    rm -f "$(record "$2")"
    umount "$2"
    ;;
*)
    echo "usage: $0 plug <image> <mount point> [label] | unplug <mount point>" >&2
    exit 2
    ;;
esac
