#!/bin/bash
# Runs at generate-test-resources: the panel stand-in's self-signed key (SAN: the six hosts the app
# names) in $T/stubs/panel.p12, and a trust store holding its certificate in $T/stubs/truststore.p12
# (surefire's -Djavax.net.ssl.trustStore). Made once; delete $T/stubs to remake.
set -euo pipefail
T=${1:?build dir}; D=$T/stubs; P=changeit
[ -f "$D/truststore.p12" ] && exit 0
mkdir -p "$D"; rm -f "$D"/*.p12 "$D/panel.crt"
keytool -genkeypair -alias panel -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=panel.example \
  -ext SAN=dns:panel.example,dns:backend.example,dns:api.sample-host.example,dns:media-platform.example,dns:provider.example,dns:api.example \
  -keystore "$D/panel.p12" -storetype PKCS12 -storepass $P -keypass $P
keytool -exportcert -rfc -alias panel -keystore "$D/panel.p12" -storepass $P -file "$D/panel.crt"
keytool -importcert -noprompt -alias panel -file "$D/panel.crt" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass $P
