#!/usr/bin/env python3
"""Stand-in (stub) for the weight scale on its serial port, which these machines lack.

Opens a pseudo-terminal, links it under a /dev name that jssc lists, and answers each
'P' with the weight it was given, as the scale does: '   2.500 kg' and CR LF.
Use: python3 stubs/bascula.py PESO [PUERTO]   (PUERTO: /dev/ttyUSB9 by default; needs root)
"""
import os
import pty
import signal
import sys
import tty

peso = float(sys.argv[1])
puerto = sys.argv[2] if len(sys.argv) > 2 else "/dev/ttyUSB9"
maestro, esclavo = pty.openpty()
tty.setraw(esclavo)
if os.path.lexists(puerto):
    os.remove(puerto)
os.symlink(os.ttyname(esclavo), puerto)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
print("Bascula en " + puerto, flush=True)
try:
    while True:
        if b"P" in os.read(maestro, 64):
            os.write(maestro, b"%8.3f kg\r\n" % peso)
finally:
    os.remove(puerto)
