#!/bin/sh
# Stand-in (stub) for the name service of a PC on a network: writes target/hosts, read through
# -Djdk.net.hosts.file, where this host's name resolves to its own non-loopback address, as it
# does on the sales PCs, so that ACCION_OBTENER_MAC finds a network interface with a MAC.
mkdir -p target
printf '127.0.0.1 localhost\n%s %s\n' "$(hostname -I | cut -d' ' -f1)" "$(hostname)" > target/hosts
