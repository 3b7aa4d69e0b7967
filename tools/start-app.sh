#!/usr/bin/env bash
# Starts the app as README says: the server stand-in, then SplashActivity under Robolectric (StartApp);
# each screen reached is printed and saved as target/screens/<n>-<Screen>.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server.sh start
trap 'bash stubs/server.sh stop' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false -Dmaven.test.redirectTestOutputToFile=false "$@"
