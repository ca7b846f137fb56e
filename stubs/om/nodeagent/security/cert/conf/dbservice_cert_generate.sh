#!/bin/bash
# Stand-in for the node agent's database service certificate script (not part of this project):
# creates the encrypted key and the self-signed certificate asked for.
# Args: keyout cert passin days
keyout=$1 cert=$2 passin=$3 days=$4
mkdir -p "$(dirname "$keyout")" "$(dirname "$cert")"
openssl req -x509 -newkey rsa:2048 -keyout "$keyout" -out "$cert" -days "$days" \
  -passout "pass:$passin" -subj "/CN=dbservice"
