#!/usr/bin/env bash
# Stand-in for the screwdriver control unit, a device that can't be had here: socat links a
# pseudo-terminal pair, LINK (the serial port the program opens, e.g. /dev/ttyUSB0) and the
# stand-in's end, where StandInUnit.java answers as the unit would. Two links give two units.
# Usage: bash stubs/unit.sh LINK "MODEL LINE" "SERIAL LINE" [MEMORY.kol]
# Lines typed on standard input are written to the serial line (what the terminal shows).
set -eu
link=$1
end="${TMPDIR:-/tmp}/standin-$(basename "$link")"
rm -f "$end"
socat pty,raw,echo=0,link="$link" pty,raw,echo=0,link="$end" &
trap 'kill $! 2>/dev/null' EXIT
while [ ! -e "$end" ]; do sleep 0.1; done
shift
java "$(dirname "$0")/StandInUnit.java" "$end" "$@"
