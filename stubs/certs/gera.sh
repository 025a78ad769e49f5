#!/bin/sh
# Makes the stand-ins' test certificates (run from stubs/certs): certificado.p12, the e-CNPJ-like
# certificate of the Windows store stand-in (alias "certificado", password 1234, CNPJ in the
# subjectAltName otherName 2.16.76.1.3.3), sefaz.p12, the SEFAZ stand-in's TLS key (password
# changeit), and ../classpath/cacert, the trust store (JKS, changeit) that shadows java_certificado's.
set -e
cat > ecnpj.cnf <<'CNF'
[req]
distinguished_name = dn
[dn]
[ext]
basicConstraints = CA:FALSE
keyUsage = digitalSignature, nonRepudiation, keyEncipherment
extendedKeyUsage = clientAuth, emailProtection
subjectAltName = otherName:2.16.76.1.3.3;PRINTABLESTRING:12345678000195
CNF
openssl req -x509 -newkey rsa:2048 -nodes -days 10950 -keyout ecnpj.key -out ecnpj.crt \
  -subj "/C=BR/O=ICP-Brasil/OU=Teste/CN=EMPRESA TESTE LTDA:12345678000195" -config ecnpj.cnf -extensions ext
openssl pkcs12 -export -name certificado -inkey ecnpj.key -in ecnpj.crt -out certificado.p12 -passout pass:1234
openssl req -x509 -newkey rsa:2048 -nodes -days 10950 -keyout sefaz.key -out sefaz.crt -subj "/CN=sefaz-stand-in"
openssl pkcs12 -export -name sefaz -inkey sefaz.key -in sefaz.crt -out sefaz.p12 -passout pass:changeit
rm -f ../classpath/cacert
keytool -importcert -noprompt -alias sefaz -file sefaz.crt -keystore ../classpath/cacert -storetype JKS -storepass changeit
rm -f ecnpj.cnf ecnpj.key ecnpj.crt sefaz.key sefaz.crt
