#!/bin/bash
# Stand-in for the content site behind BuildConfig.SITE_BASE: static server over stubs/site.
P=${ZENRODEX_PORT:-8765}; D=$(cd "$(dirname "$0")" && pwd)/site
command -v python3 >/dev/null || { echo "python3 not found" >&2; exit 1; }
up() { python3 -c "import urllib.request as u;u.urlopen('http://127.0.0.1:$P/data/index.json',timeout=1)" 2>/dev/null; }
up && exit 0
nohup python3 -m http.server "$P" --bind 127.0.0.1 --directory "$D" >/tmp/stub-site-$P.log 2>&1 &
for i in $(seq 50); do up && exit 0; sleep 0.2; done
echo "server did not start; see /tmp/stub-site-$P.log" >&2; exit 1
