#!/bin/bash
# Runs the app on this machine: builds when needed, starts the stand-ins of the outside servers
# (stubs/standin/), then the console that plays the front end (standin.Console) in the foreground.
#
#   ./start.sh [args...]     args go to Windows.init (any besides -v/--verbose runs AppBootstrap)
#
# Settings (environment):
#   IXMERO_APP_ID   app id handed to Windows.init (default eu.ixmero.app)
#   IXMERO_HOME     folder the app keeps its files in: app.pref, configs/, resources/ ...
#                   (default: the folder start.sh is run from)
#   IXMERO_HOSTS    fixed hosts -> stand-ins (default below)
# The stand-ins' output goes to target/standin-logs/<Name>.log.

HOME_DIR=$(cd "${IXMERO_HOME:-$PWD}" && pwd) || exit 1
REPO=$(cd "$(dirname "$0")" && pwd)
cd "$REPO" || exit 1

# 1. Build when target/classes is missing or older than a source (the stamp is its build time).
STAMP=target/.start-built
if [ ! -d target/classes ] || [ ! -f "$STAMP" ] || [ -n "$(find src/main stubs pom.xml -newer "$STAMP" -print -quit)" ]; then
    echo "start.sh: building"
    mvn -B -q -DskipTests package || exit 1
    touch "$STAMP"
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP="$REPO/target/classes:$(cat target/classpath.txt)"
if [ ! -f target/classes/standin/Console.class ]; then
    echo "start.sh: standin.Console is not in the build" >&2
    exit 1
fi

# 2. Stand-ins, each only when its class is built; stopped again when start.sh ends.
PIDS=()
stop() {
    for pid in "${PIDS[@]}"; do
        kill "$pid" 2>/dev/null
    done
    wait "${PIDS[@]}" 2>/dev/null
}
trap stop EXIT

mkdir -p target/standin-logs
for standin in Plc:8090 Cloud:8091 IcCloud:8093 Ots:8094 Hub:8080; do
    name=${standin%%:*}
    port=${standin##*:}
    [ -f "target/classes/standin/$name.class" ] || continue
    log="target/standin-logs/$name.log"
    java -cp "$CP" "standin.$name" "$port" > "$log" 2>&1 &
    pid=$!
    PIDS+=("$pid")
    for i in $(seq 1 100); do
        grep -q "listening" "$log" && break
        if ! kill -0 "$pid" 2>/dev/null || [ "$i" = 100 ]; then
            echo "start.sh: stand-in $name did not start:" >&2
            cat "$log" >&2
            exit 1
        fi
        sleep 0.2
    done
    grep -m 1 "listening" "$log"
done

# 3. The console, in IXMERO_HOME, with the fixed hosts pointed at the stand-ins.
HOSTS="acmeportal.example=127.0.0.1:8091,portal.example=127.0.0.1:8091"
HOSTS="$HOSTS,hubline.example=127.0.0.1:8091,hub-cloud.example=127.0.0.1:8091"
HOSTS="$HOSTS,www.climatixic.com=127.0.0.1:8093,ots-services.ochsner.com=127.0.0.1:8094"
cd "$HOME_DIR" || exit 1
IXMERO_HOSTS="${IXMERO_HOSTS:-$HOSTS}" java --add-opens java.base/java.util=ALL-UNNAMED -cp "$CP" standin.Console "$@"
