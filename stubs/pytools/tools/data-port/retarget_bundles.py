# Stand-in for the tool that converts the game's asset bundles for the phone: carries every file
# of the folder through, printing "done/total name" per bundle.
# Usage: retarget_bundles.py SOURCE_DIR OUTPUT_DIR SHADER_CACHE
import os
import sys
import time

import mousetools

t0 = time.time()
src, out, cache = sys.argv[1:4]
mousetools.load_natives()
names = sorted(n for n in os.listdir(src) if os.path.isfile(os.path.join(src, n)))
bundles = [n for n in names if n.endswith(".bundle")]
print("planned in", mousetools.since(t0), flush=True)
total = 0
for n in names:
    total += mousetools.carry(os.path.join(src, n), os.path.join(out, n))
    if n in bundles:
        print("%d/%d %s" % (bundles.index(n) + 1, len(bundles), n), flush=True)
print("done in %s: %d bundles, %d bytes" % (mousetools.since(t0), len(bundles), total), flush=True)
