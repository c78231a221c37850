"""Prepares a database for the bridge self-check programs from RegistryTest's migration output.

Usage: python prepare_db.py MIGRATION_TSV DATABASE

Each line of the migration file is one Base64 (UTF-8) SQL statement of DatabaseUpgradePlan; they
run in order on a new database file, which then carries the plan's target version, 4.
"""
import base64
import sqlite3
import sys

db = sqlite3.connect(sys.argv[2], isolation_level=None)
with open(sys.argv[1]) as plan:
    for line in plan.read().split("\n"):
        db.execute(base64.b64decode(line).decode("utf-8"))
db.execute("PRAGMA user_version = 4")
db.close()
