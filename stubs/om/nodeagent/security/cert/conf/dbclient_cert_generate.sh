#!/bin/bash
# Stand-in for the node agent's database client certificate script (not part of this project):
# creates a client certificate and the Java truststore asked for, holding it.
# Args: truststore password days jks
truststore=$1 password=$2 days=$3 jks=$4
mkdir -p "$(dirname "$truststore")" "$(dirname "$jks")"
keytool -genkeypair -alias dbclient -keyalg RSA -keysize 2048 -validity "$days" -dname "CN=dbclient" \
  -keystore "$jks" -storepass "$password" -keypass "$password"
keytool -exportcert -alias dbclient -keystore "$jks" -storepass "$password" -rfc -file "$truststore.pem"
keytool -importcert -noprompt -alias dbclient -file "$truststore.pem" -keystore "$truststore" -storepass "$password"
