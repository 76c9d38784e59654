#!/usr/bin/env bash
# Préparation du dossier de données de stubs/serveur.js, le serveur de remplacement (stub) des
# serveurs externes du client de signature (signalisation socket.io, serveur crypto, catalogue
# PKCS#11, module de validation, dépôt, autorité d'horodatage).
# Crée travaux/, signature/, depot/, tsa/ ; dans tsa/, la clé et le certificat auto-signé de
# l'autorité d'horodatage de test, le fichier de numéros de série et tsa.cnf pour `openssl ts -reply` ;
# puis pcks11Libs.xml (catalogue PKCS#11 listant la bibliothèque SoftHSM2).
# Idempotent : ne remplace jamais une clé, un certificat, un numéro de série ni un catalogue existants.
#
# Usage : stubs/preparer.sh <dossier>
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "Usage : $0 <dossier>" >&2
    exit 2
fi

mkdir -p "$1"
DOSSIER="$(cd "$1" && pwd)"
TSA="$DOSSIER/tsa"
mkdir -p "$DOSSIER/travaux" "$DOSSIER/signature" "$DOSSIER/depot" "$TSA"

# --- Certificat de l'autorité d'horodatage (jamais écrasé)
if [ ! -f "$TSA/tsa.key" ]; then
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$TSA/tsa.key" 2>/dev/null
    chmod 600 "$TSA/tsa.key"
    echo "clé créée : $TSA/tsa.key"
fi
if [ ! -f "$TSA/tsa.crt" ]; then
    cat > "$TSA/certificat.cnf" <<'EOF'
[req]
distinguished_name = dn
prompt = no
x509_extensions = ext_tsa

[dn]
CN = "Autorite d'horodatage de test"

[ext_tsa]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
subjectKeyIdentifier = hash
EOF
    openssl req -new -x509 -config "$TSA/certificat.cnf" -key "$TSA/tsa.key" -days 3650 -sha256 \
        -set_serial "0x$(openssl rand -hex 8)" -out "$TSA/tsa.crt"
    echo "certificat créé : $TSA/tsa.crt"
fi
if [ ! -f "$TSA/serial" ]; then
    echo "01" > "$TSA/serial"
fi

# --- Configuration de `openssl ts -reply` (régénérée à chaque fois, elle ne contient aucun secret)
# ess_cert_id_alg n'est connu qu'à partir d'OpenSSL 3.
ESS_ALG=""
if openssl version | grep -Eq '^OpenSSL ([3-9]|[1-9][0-9])\.'; then
    ESS_ALG="ess_cert_id_alg = sha256"
fi
cat > "$TSA/tsa.cnf" <<EOF
# Autorité d'horodatage de test, utilisée par stubs/serveur.js via
# openssl ts -reply -config tsa.cnf -section tsa_config
[tsa]
default_tsa = tsa_config

[tsa_config]
dir = $TSA
serial = \$dir/serial
crypto_device = builtin
signer_cert = \$dir/tsa.crt
certs = \$dir/tsa.crt
signer_key = \$dir/tsa.key
signer_digest = sha256
default_policy = 1.2.3.4.1
other_policies = 1.2.3.4.5.6, 1.2.3.4.5.7
digests = sha1, sha256, sha384, sha512
accuracy = secs:1, millisecs:500, microsecs:100
clock_precision_digits = 0
ordering = yes
tsa_name = yes
ess_cert_id_chain = no
$ESS_ALG
EOF

# --- Catalogue PKCS#11 (jamais écrasé)
if [ ! -f "$DOSSIER/pcks11Libs.xml" ]; then
    BIBLIOTHEQUE=/usr/lib/softhsm/libsofthsm2.so
    for candidat in /usr/lib/softhsm/libsofthsm2.so /usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so; do
        if [ -f "$candidat" ]; then
            BIBLIOTHEQUE="$candidat"
            break
        fi
    done
    printf '%s' '<?xml version="1.0" encoding="UTF-8"?><pkcs11Libs><pkcs11Lib fabricant="SoftHSM"><libs>' \
        "<lib chemin=\"$BIBLIOTHEQUE\">SoftHSM 2</lib>" '</libs></pkcs11Lib></pkcs11Libs>' > "$DOSSIER/pcks11Libs.xml"
    echo >> "$DOSSIER/pcks11Libs.xml"
    echo "catalogue PKCS#11 créé : $DOSSIER/pcks11Libs.xml ($BIBLIOTHEQUE)"
fi

echo "dossier de données prêt : $DOSSIER"
