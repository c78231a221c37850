"""SQLite side of the self-check programs' bridges (SqliteBridge, BatchTestBridge, IntegrationBridge).

Usage: python -u sqlite_bridge.py DATABASE [ro|rw]

One request per stdin line: kind, Base64 SQL, then one field per argument (N, L<integer>,
S<Base64 UTF-8>), separated by TAB. Every statement runs; the reply is "OK<TAB>rows" followed by
one line per row in the same cell encoding, or "ERR<TAB><Base64 message>" when SQLite refuses it.
The connection is in autocommit mode, so BEGIN IMMEDIATE, COMMIT and ROLLBACK come from the caller.
"""
import base64
import sqlite3
import sys


def dec(text):
    return base64.b64decode(text).decode("utf-8")


def enc(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def argument(field):
    if field == "N":
        return None
    if field[0] == "L":
        return int(field[1:])
    if field[0] == "S":
        return dec(field[1:])
    raise ValueError("type")


def cell(value):
    if value is None:
        return "N"
    if isinstance(value, int):
        return "L%d" % value
    if isinstance(value, str):
        return "S" + enc(value)
    raise ValueError("type")


def main():
    path = sys.argv[1]
    mode = sys.argv[2] if len(sys.argv) > 2 else "rw"
    if mode == "ro":
        db = sqlite3.connect("file:%s?mode=ro" % path, uri=True, isolation_level=None)
    else:
        db = sqlite3.connect(path, isolation_level=None)
    for line in sys.stdin:
        fields = line.rstrip("\r\n").split("\t")
        try:
            rows = db.execute(dec(fields[1]), [argument(f) for f in fields[2:]]).fetchall()
            lines = ["\t".join(cell(v) for v in row) for row in rows]
        except (sqlite3.Error, ValueError) as error:
            print("ERR\t" + enc(str(error)), flush=True)
            continue
        print("OK\t%d" % len(lines), *lines, sep="\n", flush=True)
    db.close()


if __name__ == "__main__":
    main()
