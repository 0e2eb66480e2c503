#!/bin/sh
# Stand-in for the company server that the app talks to: a local PostgreSQL holding the server
# schema (src/main/sql/schema.sql) and the sample data (stubs/sample.sql), listening on 127.0.0.1
# port 1988 with port 1987 forwarded to it (socat), trust authentication on loopback, database
# cs_loja; and a Samba share "imagens" (user postgres, the old SMB1 protocol that jcifs speaks)
# for the file fetch. Running it again gives the same fresh server.
#   stubs/server.sh        start (or restart) it
#   stubs/server.sh stop   stop it
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=/tmp/separacao-server
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
run() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ -f $dir/pg/postmaster.pid ]; then run $bin/pg_ctl -D $dir/pg -m fast -w stop >/dev/null || true; fi
[ -f $dir/socat.pid ] && kill "$(cat $dir/socat.pid)" 2>/dev/null || true
[ -f $dir/smb/smbd.pid ] && kill "$(cat $dir/smb/smbd.pid)" 2>/dev/null || true
[ "$1" = stop ] && { echo "server stopped"; exit 0; }

rm -rf $dir && mkdir -p $dir/pg $dir/smb $dir/share/imagens
[ "$(id -u)" = 0 ] && chown postgres $dir/pg
run $bin/initdb -D $dir/pg -U postgres -A trust -E UTF8 --locale=C.UTF-8 >/dev/null
run $bin/pg_ctl -D $dir/pg -w -l $dir/pg/log -o "-c listen_addresses=127.0.0.1 -c port=1988 -k $dir/pg" start >/dev/null
psql="psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 1988 -U postgres"
$psql -c "create database cs_loja encoding 'UTF8' template template0"
$psql -d cs_loja -f "$here/../src/main/sql/schema.sql"
$psql -d cs_loja -f "$here/sample.sql"
socat TCP-LISTEN:1987,bind=127.0.0.1,fork,reuseaddr TCP:127.0.0.1:1988 & echo $! > $dir/socat.pid

if command -v smbd >/dev/null && [ "$(id -u)" = 0 ]; then
  base64 -d > $dir/share/imagens/01.01.001.png <<PNG
iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM4USFHEmIY1TCqYfhqAAC8eF4Q2JsXhAAAAABJRU5ErkJggg==
PNG
  cat > $dir/smb/smb.conf <<CONF
[global]
  server role = standalone server
  interfaces = lo
  bind interfaces only = yes
  server min protocol = NT1
  ntlm auth = yes
  disable netbios = yes
  smb ports = 445
  pid directory = $dir/smb
  lock directory = $dir/smb
  state directory = $dir/smb
  cache directory = $dir/smb
  private dir = $dir/smb
  ncalrpc dir = $dir/smb/ncalrpc
  log file = $dir/smb/log
  passdb backend = tdbsam:$dir/smb/passdb.tdb
[imagens]
  path = $dir/share/imagens
  valid users = postgres
  read only = yes
CONF
  printf 'SMB_PASSWORD\nSMB_PASSWORD\n' | pdbedit -s $dir/smb/smb.conf -a -u postgres -t >/dev/null
  smbd -s $dir/smb/smb.conf -D
fi
echo "server running: PostgreSQL 127.0.0.1:1988 (and :1987), database cs_loja; stop with stubs/server.sh stop"
