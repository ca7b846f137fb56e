#!/bin/bash
# Stand-in for the node agent's OpenSSL service certificate script (not part of this project):
# creates the encrypted key and the self-signed certificate asked for.
# Args: keyout password days cert [domain]
keyout=$1 password=$2 days=$3 cert=$4 domain=${5:-localhost}
mkdir -p "$(dirname "$keyout")" "$(dirname "$cert")"
openssl req -x509 -newkey rsa:2048 -keyout "$keyout" -out "$cert" -days "$days" \
  -passout "pass:$password" -subj "/CN=$domain"
