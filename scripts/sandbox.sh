#!/bin/bash
# Runs Maven offline inside a fresh network namespace that has only loopback, plus 10.203.0.1/24 on lo
# so the device has a LAN address. Every dependency and plugin is resolved online first.
#   bash scripts/sandbox.sh test    builds and runs all tests
#   bash scripts/sandbox.sh start   starts WebAppActivity under Robolectric and saves target/screenshot.png
# Further arguments go to Maven, e.g. bash scripts/sandbox.sh test -Dtest=WorkspaceFilesTest
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
mvn -B -q test-compile dependency:resolve-plugins dependency:go-offline
mode=${1:-test}
shift || true
case "$mode" in
  test)  goals="test" ;;
  start) goals="test -Dtest=StartWebApp -Dsurefire.failIfNoSpecifiedTests=false" ;;
  *)     echo "usage: $0 [test|start]"; exit 2 ;;
esac
unshare -n sh -c "ip link set lo up && ip addr add 10.203.0.1/24 dev lo && mvn -B -o $goals $*"
