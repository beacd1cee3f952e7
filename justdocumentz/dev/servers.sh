#!/usr/bin/env bash
# Development servers for justdocumentz: a single-node KRaft Kafka broker on localhost:9092 and a
# ZooKeeper server on localhost:2181, run from the server jars that Maven resolves for dev/pom.xml.
# Usage: dev/servers.sh start | stop    (state and logs under build/servers)
#        dev/servers.sh send TOPIC        sends each line 'key|value' of standard input
#        dev/servers.sh read TOPIC        prints 'key|value' of every message so far
#        dev/servers.sh zk COMMAND...     runs one command of ZooKeeper's command-line client
set -euo pipefail

dev_dir=$(cd "$(dirname "$0")" && pwd)
work=$(cd "$dev_dir/.." && pwd)/build/servers

wait_for_port() {
  for _ in $(seq 1 60); do
    if (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; then
      return 0
    fi
    sleep 1
  done
  echo "nothing listens on port $1, see $work" >&2
  return 1
}

start() {
  mkdir -p "$work"
  mvn -q -B -f "$dev_dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt"
  local classpath
  classpath=$(cat "$work/classpath.txt")

  cat > "$work/kafka.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
log.dirs=$work/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
  if [ ! -f "$work/kafka-data/meta.properties" ]; then
    java -cp "$classpath" kafka.tools.StorageTool format -c "$work/kafka.properties" \
      -t "$(java -cp "$classpath" kafka.tools.StorageTool random-uuid)" > "$work/kafka-format.log"
  fi
  nohup java -cp "$classpath" kafka.Kafka "$work/kafka.properties" > "$work/kafka.log" 2>&1 &
  echo $! > "$work/kafka.pid"
  wait_for_port 9092
  echo "Kafka runs on localhost:9092"

  cat > "$work/zookeeper.cfg" <<EOF
dataDir=$work/zookeeper-data
clientPort=2181
clientPortAddress=localhost
tickTime=2000
admin.enableServer=false
EOF
  nohup java -cp "$classpath" org.apache.zookeeper.server.quorum.QuorumPeerMain "$work/zookeeper.cfg" \
    > "$work/zookeeper.log" 2>&1 &
  echo $! > "$work/zookeeper.pid"
  wait_for_port 2181
  echo "ZooKeeper runs on localhost:2181"
}

stop() {
  for name in kafka zookeeper; do
    if [ -f "$work/$name.pid" ]; then
      kill "$(cat "$work/$name.pid")" 2>/dev/null || true
      rm -f "$work/$name.pid"
      echo "stopped $name"
    fi
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  send) java -cp "$(cat "$work/classpath.txt")" org.apache.kafka.tools.ConsoleProducer --bootstrap-server localhost:9092 \
          --topic "$2" --reader-property parse.key=true --reader-property key.separator='|' 2>/dev/null ;;
  read) java -cp "$(cat "$work/classpath.txt")" org.apache.kafka.tools.consumer.ConsoleConsumer --bootstrap-server localhost:9092 \
          --topic "$2" --from-beginning --timeout-ms 5000 --formatter-property print.key=true --formatter-property key.separator='|' 2>/dev/null || true ;;
  zk) shift
      java -cp "$(cat "$work/classpath.txt")" org.apache.zookeeper.ZooKeeperMain -server localhost:2181 "$@" 2>/dev/null ;;
  *) echo "usage: $0 start|stop|send TOPIC|read TOPIC|zk COMMAND..." >&2; exit 2 ;;
esac
