#!/usr/bin/env bash
# Makes the stand-in server's TLS key (server.p12) and the trust store that the app's JVM is given
# (truststore.jks), once, in the folder named by $1. Password: changeit.
set -euo pipefail
cd "$1"
[ -f truststore.jks ] && exit 0
rm -f server.p12 stub.cer
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
  -ext SAN=dns:api.teachers-guide.example,dns:drive.google.com,dns:localhost,ip:127.0.0.1 \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore server.p12 -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias stub -file stub.cer -keystore truststore.jks -storetype JKS -storepass changeit
