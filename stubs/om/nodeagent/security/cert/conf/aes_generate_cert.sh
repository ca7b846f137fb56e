#!/bin/bash
# Stand-in for the node agent's AES key script (not part of this project): creates the keystore
# asked for, holding a secret key.
# Args: alias keystore storetype storepass keyalg keysize keypass validity
alias=$1 keystore=$2 storetype=$3 storepass=$4 keyalg=$5 keysize=$6 keypass=$7
mkdir -p "$(dirname "$keystore")"
keytool -genseckey -alias "$alias" -keystore "$keystore" -storetype "$storetype" -storepass "$storepass" \
  -keyalg "$keyalg" -keysize "$keysize" -keypass "$keypass"
