#!/usr/bin/env bash
# Starts the web-service stand-in (WebService.java) on port 443 of this machine, unless something answers there
# already. It first makes the stand-in's self-signed certificate for webservices.example, which the app's JVM trusts.
cd "$(dirname "$0")/../.." || exit 1
dir=stubs/webservice
[ -f $dir/keystore.p12 ] || keytool -genkeypair -alias webservices -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=webservices.example -ext SAN=dns:webservices.example -storetype PKCS12 \
    -keystore $dir/keystore.p12 -storepass changeit -keypass changeit || exit 1
up() { (exec 3<>/dev/tcp/localhost/443) 2>/dev/null; }
up && exit 0
nohup java $dir/WebService.java > $dir/server.log 2>&1 &
for i in $(seq 150); do up && exit 0; sleep 0.2; done
echo "the web-service stand-in did not start: see $dir/server.log" >&2
exit 1
