#!/usr/bin/env bash
# Stand-in for the ETL tool's job script that backupandtransfer's ETLTransfer runs
# (hbase.backupandtransfer.etl.script): an "export" job copies the HDFS backup folder named by
# --inputDirectory to the local folder named by --outputPath. Exit 0 on success.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
input="" output=""
while [ $# -gt 0 ]; do
  case "$1" in
    --inputDirectory) input=$2; shift ;;
    --outputPath) output=$2; shift ;;
  esac
  shift
done
[ -n "$input" ] && [ -n "$output" ] || { echo "usage: $0 ... --inputDirectory <hdfs dir> --outputPath <dir>" >&2; exit 2; }
mkdir -p "$(dirname "$output")"
"$root/bin/run" org.apache.hadoop.fs.FsShell -copyToLocal "$input" "$output" 2>/dev/null
