#!/bin/sh
# make-certs.sh DIR: makes DIR/server.p12 (the backend stand-in's self-signed key, alias server)
# and DIR/truststore.p12 (that certificate, to trust in the app's JVM), both PKCS12 with store
# password changeit, plus DIR/server.crt (PEM, e.g. for curl --cacert). The certificate names
# every host in the hosts file next to this script. Does nothing if both stores exist.
set -e
dir=${1:?usage: make-certs.sh DIR}
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ]; then
    exit 0
fi
keytool=keytool
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
    keytool="$JAVA_HOME/bin/keytool"
fi
hosts_file="$(dirname "$0")/hosts"
san=""
for name in $(sed 's/#.*//' "$hosts_file" | awk '{ for (i = 2; i <= NF; i++) print $i }'); do
    san="${san:+$san,}dns:$name"
done
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=threesixty.us" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
"$keytool" -importcert -noprompt -alias server -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
