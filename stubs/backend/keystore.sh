#!/usr/bin/env bash
# Stand-in for the app's back end: its self-signed certificate for service.example and (www.)parcel-shop.example.
# One PKCS12 file (password changeit): the key (alias backend) for Backend and the certificate as a trusted entry
# (backend-ca) for the JVM's javax.net.ssl.trustStore. Usage: keystore.sh FILE (kept while it exists).
set -euo pipefail
ks=$1
[ -s "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
rm -f "$ks.tmp"
kt() { keytool "$@" -keystore "$ks.tmp" -storetype PKCS12 -storepass changeit -noprompt; }
kt -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
   -ext SAN=dns:service.example,dns:parcel-shop.example,dns:www.parcel-shop.example
kt -exportcert -alias backend -file "$ks.crt"
kt -importcert -alias backend-ca -file "$ks.crt"
rm "$ks.crt"
mv "$ks.tmp" "$ks"
