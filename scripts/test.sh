#!/usr/bin/env bash
# Builds CoFile and runs its tests on this machine: installs what a new machine lacks
# (aapt, Debian's framework-res.apk, Samba for the SMB tests), starts Samba on loopback, runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v smbd >/dev/null || need+=(samba)
if [ ${#need[@]} -gt 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq "${need[@]}" >/dev/null
fi

bash scripts/smb-start.sh
mvn -B -ntp test "$@"
