# Stand-in for the tool that converts the game's data.unity3d for the phone: carries it through.
# Usage: retarget_data.py SOURCE OUTPUT SHADER_CACHE
import os
import sys
import time

import mousetools

t0 = time.time()
src, out, cache = sys.argv[1:4]
mousetools.load_natives()
os.makedirs(cache, exist_ok=True)
print("planned in", mousetools.since(t0), flush=True)
print("shaders done: 0 programs: 0", flush=True)
print("wrote %d bytes to %s" % (mousetools.carry(src, out), out), flush=True)
