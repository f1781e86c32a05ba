# Stand-in for the data tools' shared module: loads the native libraries the tools are given
# (MOUSE_LZ4, MOUSE_UNITYVK) and carries files through unchanged, keeping their holes.
import ctypes
import os
import time

ZERO = bytes(1 << 20)


def load_natives():
    """Loads the libraries DataBuild names; a missing one fails the tool, as it would the real one."""
    return [ctypes.CDLL(os.environ[name]) for name in ("MOUSE_LZ4", "MOUSE_UNITYVK")]


def carry(src, dst):
    """Copies src to dst; runs of zeros are skipped over, so a sparse file stays sparse."""
    with open(src, "rb") as i, open(dst, "wb") as o:
        while True:
            chunk = i.read(len(ZERO))
            if not chunk:
                break
            if chunk == ZERO[:len(chunk)]:
                o.seek(len(chunk), 1)
            else:
                o.write(chunk)
        o.truncate()
    return os.path.getsize(dst)


def since(t0):
    return "%.1f s" % (time.time() - t0)
