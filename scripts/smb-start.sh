#!/usr/bin/env bash
# Starts Debian's Samba on 127.0.0.1 only, for the SMB tests: share "share" (read/write) at
# $SMB_ROOT/share, user cofile / cofile-pass. SMB1 (NT1) is allowed, as jcifs 1.3.17 speaks only that.
set -euo pipefail
SMB_ROOT=${SMB_ROOT:-/tmp/cofile-smb}
if [ -f "$SMB_ROOT/run/smbd.pid" ] && kill -0 "$(cat "$SMB_ROOT/run/smbd.pid")" 2>/dev/null; then
    exit 0
fi
mkdir -p "$SMB_ROOT"/{share,run,lock,state,cache,private,log}
chmod 777 "$SMB_ROOT/share"
id cofile >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin cofile
cat > "$SMB_ROOT/smb.conf" <<CONF
[global]
    interfaces = lo
    bind interfaces only = yes
    disable netbios = yes
    smb ports = 445
    server min protocol = NT1
    ntlm auth = yes
    lanman auth = no
    map to guest = never
    lock directory = $SMB_ROOT/lock
    state directory = $SMB_ROOT/state
    cache directory = $SMB_ROOT/cache
    pid directory = $SMB_ROOT/run
    private dir = $SMB_ROOT/private
    log file = $SMB_ROOT/log/smbd.log
    passdb backend = tdbsam:$SMB_ROOT/private/passdb.tdb
    load printers = no
    printing = bsd
    printcap name = /dev/null
[share]
    path = $SMB_ROOT/share
    read only = no
    valid users = cofile
    force user = root
    create mask = 0666
    directory mask = 0777
CONF
printf 'cofile-pass\ncofile-pass\n' | smbpasswd -c "$SMB_ROOT/smb.conf" -a -s cofile >/dev/null
smbd -D -s "$SMB_ROOT/smb.conf"
for i in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
    sleep 0.2
done
echo "smbd did not start" >&2; cat "$SMB_ROOT/log/smbd.log" >&2 || true; exit 1
