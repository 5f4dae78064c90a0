#!/usr/bin/env bash
# Regenerates the locked artifact list (tools/aarlock.py over tools/roots-*.txt) and puts it in
# pom.xml in place of the part between the BEGIN and END generated markers.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 tools/aarlock.py tools/roots-main.txt tools/roots-test.txt > target/lock.xml
python3 - <<'PY'
pom = open("pom.xml").read()
start = pom.index("<!-- BEGIN generated")
end = pom.index("<!-- END generated -->") + len("<!-- END generated -->\n")
open("pom.xml", "w").write(pom[:start] + open("target/lock.xml").read() + pom[end:])
PY
