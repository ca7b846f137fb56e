#!/usr/bin/env bash
# Stand-in for the platform's NAS operator script (${BIGDATA_COMMON}/tools/nas-operator.sh; set
# BIGDATA_COMMON to this script's parent folder). The "NAS server" is a local folder,
# ${NAS_STUB_ROOT:-/tmp/nas-stub}; a share <shareDir> is the folder $NAS_STUB_ROOT/<shareDir>, and
# "mounting" it makes <mountPoint> a symbolic link to that folder.
#   -mount|-verify <type> <ip> <port> <opts> <user> <password> <shareDir> <mountPoint>
#   -umount|-umountAll <mountPoint>
#   -cpdata <type> <ip> <port> <opts> <user> <password> <shareDir> <mountPoint> <src> <dst> <keep>
#       copies src to dst (mounting first); keep > 0 keeps only the newest <keep> entries of dst's folder
#   -decrpt <password>   prints the configured value as it is (no cipher here)
set -euo pipefail
root=${NAS_STUB_ROOT:-/tmp/nas-stub}
mount_share() { # shareDir mountPoint
  local share="$root/$1" mp=$2
  mkdir -p "$share"
  if [ -L "$mp" ]; then
    [ "$(readlink "$mp")" = "$share" ] && return 0
    rm -f "$mp"
  elif [ -d "$mp" ]; then
    rmdir "$mp"
  fi
  mkdir -p "$(dirname "$mp")"
  ln -s "$share" "$mp"
}
op=$1; shift
case "$op" in
  -mount) mount_share "$7" "$8" ;;
  -verify) mount_share "$7" "$8"; touch "$8/.verify" && rm -f "$8/.verify" ;;
  -umount|-umountAll) [ -L "$1" ] && rm -f "$1"; true ;;
  -cpdata)
    mount_share "$7" "$8"
    src=$9 dst=${10} keep=${11}
    [ -f "$src" ] || { echo "source file $src does not exist" >&2; exit 1; }
    mkdir -p "$(dirname "$dst")"
    cp -f "$src" "$dst"
    if [ "$keep" -gt 0 ]; then
      ls -1t "$(dirname "$dst")" | tail -n +"$((keep + 1))" | while read -r old; do rm -rf "$(dirname "$dst")/$old"; done
    fi ;;
  -decrpt) printf '%s' "$1" ;;
  *) echo "unknown operation $op" >&2; exit 2 ;;
esac
