#!/usr/bin/env bash
# Starts the mobile server on localhost: a Derby network server (1527), a GreenMail SMTP server
# (2525, its mailboxes read over POP3 on 3110) and the stand-in BI server dispatcher (9300) hosting
# the server with its home folder 001_mobile/home, then prints the URL. "./start.sh stop" stops the
# three again. MOBILE_JAVA_OPTS adds JVM options to the dispatcher's (e.g. -Dpogo.perf.Perf.MOB=5
# switches the performance log, logs/perf.log, on).
# Logs and process ids go to 001_mobile/home/logs, the Derby database to 001_mobile/home/data.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
HOME_DIR=$ROOT/001_mobile/home
LOGS=$HOME_DIR/logs
DATA=$HOME_DIR/data
RUN=$ROOT/001_mobile/target/start
URL=http://localhost:9300/p2pd/servlet/dispatch/mobileService
GREENMAIL=com.icegreen:greenmail-standalone:2.1.13

derby() {
    java -cp "$(cat "$RUN/derby.classpath")" org.apache.derby.drda.NetworkServerControl "$@" -h localhost -p 1527
}

# waits up to 60 s for a port to accept connections, while the process of the pid file lives
await() {
    local port=$1 pidfile=$2
    for _ in $(seq 120); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            return 0
        fi
        kill -0 "$(cat "$pidfile")" 2>/dev/null || return 1
        sleep 0.5
    done
    return 1
}

stop() {
    for name in dispatcher smtp derby; do
        pidfile=$LOGS/$name.pid
        [ -f "$pidfile" ] || continue
        pid=$(cat "$pidfile")
        if kill -0 "$pid" 2>/dev/null; then
            if [ "$name" = derby ]; then
                derby shutdown > /dev/null || kill "$pid"
            else
                kill "$pid"
            fi
            for _ in $(seq 60); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.5
            done
            echo "stopped $name"
        fi
        rm -f "$pidfile"
    done
}

if [ "${1:-}" = stop ]; then
    stop
    exit 0
fi
if [ -f "$LOGS/dispatcher.pid" ] && kill -0 "$(cat "$LOGS/dispatcher.pid")" 2>/dev/null; then
    echo "already running: $URL"
    exit 0
fi

for port in 1527 2525 3110 9300 2195 8080; do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "port $port is in use by another program" >&2
        exit 1
    fi
done

mkdir -p "$HOME_DIR/temp" "$LOGS" "$DATA" "$RUN"
# the build and the classpaths; Maven's output goes to logs/build.log
{
    mvn -B -q install -DskipTests &&
    mvn -B -q -pl 001_mobile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$RUN/server.classpath" &&
    mvn -B -q -pl 001_mobile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.includeGroupIds=org.apache.derby -Dmdep.outputFile="$RUN/derby.classpath" &&
    mvn -B -q dependency:copy -Dartifact=$GREENMAIL -DoutputDirectory="$RUN" -Dmdep.stripVersion=true
} > "$LOGS/build.log" 2>&1 || { cat "$LOGS/build.log" >&2; echo "the build failed" >&2; exit 1; }

nohup java -Dderby.system.home="$DATA" -Dderby.stream.error.file="$LOGS/derby.log" \
    -cp "$(cat "$RUN/derby.classpath")" org.apache.derby.drda.NetworkServerControl start -h localhost -p 1527 -noSecurityManager \
    > "$LOGS/derby-server.log" 2>&1 &
echo $! > "$LOGS/derby.pid"
await 1527 "$LOGS/derby.pid" || { echo "Derby did not start, see $LOGS/derby-server.log" >&2; stop; exit 1; }

# the account that the mail settings (NC smtpAccount in startup.xml) sign on with, and the
# mailbox of the notification recipient (Notification.AdminRecipients in mob.settings.xml)
nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=2525 -Dgreenmail.pop3.hostname=127.0.0.1 -Dgreenmail.pop3.port=3110 \
    -Dgreenmail.users=mobile:mobile1@localhost,admin:admin1@localhost -jar "$RUN/greenmail-standalone.jar" \
    > "$LOGS/smtp.log" 2>&1 &
echo $! > "$LOGS/smtp.pid"
await 2525 "$LOGS/smtp.pid" || { echo "the SMTP server did not start, see $LOGS/smtp.log" >&2; stop; exit 1; }

# the modules' own classes from this tree, the libraries from the local Maven repository
SERVER_CP=$ROOT/stubs/target/classes:$ROOT/002_mobile/target/classes:$ROOT/001_mobile/target/classes
SERVER_CP=$SERVER_CP:$(tr ':' '\n' < "$RUN/server.classpath" | grep -v /com/norbevia/mobile/ | paste -sd:)
(cd "$HOME_DIR/bin" && exec nohup java -Dmobile.home="$HOME_DIR" \
    -Dlog4j.configuration="file:$HOME_DIR/configuration/log4j.properties" -Dpogo.perf.file="$LOGS/perf.log" ${MOBILE_JAVA_OPTS:-} \
    -cp "$SERVER_CP" com.norbevia.pogo.pdk.PogoEngine \
    > "$LOGS/dispatcher.log" 2>&1) &
echo $! > "$LOGS/dispatcher.pid"
await 9300 "$LOGS/dispatcher.pid" || { echo "the dispatcher did not start, see $LOGS/dispatcher.log" >&2; stop; exit 1; }

echo "mobile server running (logs in $LOGS, stop with ./start.sh stop):"
echo "$URL"
