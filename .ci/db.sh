#!/usr/bin/env bash
# Installs what is missing, starts PostgreSQL, MariaDB and ZooKeeper (as root) and creates the databases
# that stubs/archive.properties names (user archive / archive). Safe to run again; with --fresh
# it drops those databases first, so the tests start from empty ones.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive

apt_updated=0
need() {
	if [ "$apt_updated" = 0 ]; then apt-get update -qq; apt_updated=1; fi
	apt-get install -y -qq "$@" >/dev/null
}
command -v pg_ctlcluster >/dev/null || need postgresql
[ -x /usr/sbin/mariadbd ] || command -v mariadbd >/dev/null || need mariadb-server
zk=/usr/share/zookeeper/bin/zkServer.sh
[ -x $zk ] || need zookeeper

# PostgreSQL
ver=$(ls /etc/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk '{print $4}' | grep -q online; then
	pg_ctlcluster "$ver" main start
fi
for i in $(seq 1 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='archive'\"" | grep -q 1 ||
	su postgres -c "psql -qc \"create role archive login superuser password 'archive'\""

# MariaDB
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	(mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "create user if not exists 'archive'@'localhost' identified by 'archive';
create user if not exists 'archive'@'127.0.0.1' identified by 'archive';
grant all on *.* to 'archive'@'localhost'; grant all on *.* to 'archive'@'127.0.0.1'; flush privileges;"

# ZooKeeper (configUrl), port 2181 with /etc/zookeeper/conf/zoo.cfg
if ! $zk status >/dev/null 2>&1; then
	(cd /tmp && $zk start >/dev/null 2>&1)
	for i in $(seq 1 30); do $zk status >/dev/null 2>&1 && break; sleep 1; done
fi
$zk status >/dev/null 2>&1 || { echo "ZooKeeper did not start" >&2; exit 1; }

# One database per JDBC URL in the settings
grep -E '^db\.route\.[^.]+\.url=' stubs/archive.properties | sed 's/^[^=]*=//' | while read -r url; do
	name=${url##*/}; name=${name%%\?*}
	case "$url" in
	jdbc:postgresql:*)
		[ "${1:-}" = --fresh ] && su postgres -c "psql -qc 'drop database if exists $name with (force)'"
		su postgres -c "psql -qtAc \"select 1 from pg_database where datname='$name'\"" | grep -q 1 ||
			su postgres -c "psql -qc 'create database $name owner archive'" ;;
	jdbc:mariadb:* | jdbc:mysql:*)
		[ "${1:-}" = --fresh ] && mysql -e "drop database if exists \`$name\`"
		mysql -e "create database if not exists \`$name\`" ;;
	esac
done
echo "databases ready"
