#!/bin/bash
# Builds the bridge library's stand-in and its store: in MY two users with keys and one without, in CA a root.
set -e
cd "$(dirname "$0")/../.."
gcc -shared -fPIC -Wall -I"$1/include" -I"$1/include/linux" -o target/classes/libcapibridge.so stubs/capi/capibridge.c -lcrypto
rm -rf target/store
mkdir -p target/store/MY target/store/CA
cert()
{
	openssl req -x509 -newkey rsa:2048 -nodes -subj "/CN=$2" -keyout target/key.pem -out target/cert.pem 2>/dev/null
	cat target/cert.pem ${3:+target/key.pem} > "target/store/$1/$2.pem"
}
cert MY alice key
cert MY bob key
cert MY keyless
cert CA root
rm target/key.pem target/cert.pem
