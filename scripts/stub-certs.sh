#!/usr/bin/env bash
# For the cloud replacement in stubs/: a hosts file that sends the app's cloud host names to this
# machine, and a self-signed certificate for those names (key store for the server, trust store
# for the app's JVM). Made once in target/stubs.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stubs
HOSTS="api.service.example api.vendor.example api.company.example api.fleet-gateway.example
 api.keyfob-cloud.example api.sbm-portal.example api.cloud-service.example hub.service.example customer.service.example"
mkdir -p $D
[ -f $D/hosts ] || { echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > $D/hosts
if [ ! -f $D/truststore.p12 ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud.stub \
    -ext "SAN=${san%,}" -keystore $D/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias cloud -keystore $D/keystore.p12 -storepass changeit -file $D/cloud.crt
  keytool -importcert -noprompt -alias cloud -file $D/cloud.crt -keystore $D/truststore.p12 -storetype PKCS12 -storepass changeit
fi
