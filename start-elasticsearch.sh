#!/usr/bin/env bash
# Starts Elasticsearch 8.19.21 in the foreground, on 127.0.0.1:${ES_PORT:-9200}, with this plugin and
# the nori_tokenizer stand-in from stubs/analysis-nori. Each start lays a fresh Elasticsearch home
# with both plugins installed; data and logs are kept beside it.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
version=8.19.21
port=${ES_PORT:-9200}
user=elasticsearch
export ES_JAVA_HOME=${ES_JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

plugin_zip=$root/target/decimal-unit-merge-1.0.0.zip
nori_zip=$root/stubs/analysis-nori/target/analysis-nori-$version.zip
[ -f "$plugin_zip" ] || mvn -B -q -f "$root/pom.xml" package -DskipTests
[ -f "$nori_zip" ] || mvn -B -q -f "$root/stubs/analysis-nori/pom.xml" package

# Elasticsearch refuses to run as root: as root it runs as $user, who must be able to enter its home.
base=$root/target/es
if [ "$(id -u)" = 0 ]; then
    id -u "$user" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$user"
    runuser -u "$user" -- test -x "$root/target" 2>/dev/null || base=/tmp/decimal-unit-merge-es
fi
home=$base/elasticsearch-$version
mkdir -p "$base"
[ -f "$base/elasticsearch-$version.zip" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$version:zip -DoutputDirectory="$base"
rm -rf "$home"
unzip -q "$base/elasticsearch-$version.zip" -d "$base"
"$home/bin/elasticsearch-plugin" install --batch "file://$plugin_zip"
"$home/bin/elasticsearch-plugin" install --batch "file://$nori_zip"
cat >> "$home/config/elasticsearch.yml" <<YML
discovery.type: single-node
xpack.security.enabled: false
network.host: 127.0.0.1
http.port: $port
path.data: $base/data
path.logs: $base/logs
cluster.routing.allocation.disk.threshold_enabled: false
YML
printf -- '-Xms512m\n-Xmx512m\n' > "$home/config/jvm.options.d/heap.options"

if [ "$(id -u)" = 0 ]; then
    chown -R "$user" "$base"
    exec runuser -u "$user" -- env ES_JAVA_HOME="$ES_JAVA_HOME" "$home/bin/elasticsearch"
fi
exec "$home/bin/elasticsearch"
