#!/bin/bash
# Stand-in for the node agent's RSA certificate script (not part of this project): creates the
# keystore asked for, holding a self-signed key pair.
# Args: alias keyalg keysize validity keypass storepass startdate keystore dname... [ext]
alias=$1 keyalg=$2 keysize=$3 validity=$4 keypass=$5 storepass=$6 keystore=$8
shift 8
mkdir -p "$(dirname "$keystore")"
keytool -genkeypair -alias "$alias" -keyalg "$keyalg" -keysize "$keysize" -validity "$validity" \
  -keypass "$keypass" -storepass "$storepass" -keystore "$keystore" -dname "$*"
