#!/bin/sh
# Starts the stand-in server (StandInServer.java beside this file) from the project folder, after
# `mvn -q compile`: http on HTTPPORT for a bank's serverurl/chatserverurl, and https on 443 for the
# *.example names the viewer's code uses. Each start makes a new key with keytool, and writes
# into target/standin/ the trust store for its certificate and the hosts file that the viewer is
# given (see README.md).
# Usage: sh stubs/standin/start.sh BANKFOLDER NEWESTVERSION [HTTPPORT] [HTTPSPORT]
set -e
dir=target/standin
hosts="examvendor.example support.examvendor.example vendor.example support.vendor.example"
mkdir -p $dir
rm -f $dir/standin.p12 $dir/standin.cer $dir/truststore.p12
san=""
for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=examvendor.example \
	-ext "SAN=${san#,}" -keystore $dir/standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $dir/standin.p12 -storepass changeit -file $dir/standin.cer
keytool -importcert -noprompt -alias standin -file $dir/standin.cer -keystore $dir/truststore.p12 \
	-storetype PKCS12 -storepass changeit
echo "127.0.0.1 localhost $hosts" > $dir/hosts
exec java -cp target/classes standin.StandInServer "$1" "$2" "${3:-8080}" "${4:-443}" $dir/standin.p12 changeit
