#!/usr/bin/env bash
# Starts the upstream proxies that runs and tests use, in the background, on loopback (as root).
cd "$(dirname "$0")"
for conf in danted danted-no-udp; do
    danted -f "$conf.conf" -p "/tmp/pribevel-$conf.pid" >"/tmp/pribevel-$conf.log" 2>&1 &
done
for conf in tinyproxy tinyproxy-auth; do
    tinyproxy -d -c "$conf.conf" >"/tmp/pribevel-$conf.log" 2>&1 &
done
sleep 1
