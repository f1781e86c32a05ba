# Stand-in for the tool that packs the game's data into data.apk: the converted data.unity3d and
# Unity's default resources under assets/bin/Data, with a unity_app_guid made from the data.
# Usage: make_data.py OUTPUT_APK, with MOUSE_GAME_DATA, MOUSE_UNITY_ANDROID, MOUSE_WORK, MOUSE_BUNDLES set.
import hashlib
import os
import sys
import zipfile

apk = sys.argv[1]
work = os.environ["MOUSE_WORK"]
image = os.path.join(work, "image", "data.unity3d")
resources = os.path.join(os.environ["MOUSE_UNITY_ANDROID"], "Data", "Resources", "unity default resources")
bundles = sorted(n for n in os.listdir(os.environ["MOUSE_BUNDLES"]) if n.endswith(".bundle"))

# The guid names this data: the bundles' names and sizes and the image's size.
guid = hashlib.md5()
for n in bundles:
    guid.update(("%s %d\n" % (n, os.path.getsize(os.path.join(os.environ["MOUSE_BUNDLES"], n)))).encode())
guid.update(str(os.path.getsize(image)).encode())
print("CRCs: %d bundles" % len(bundles), flush=True)

part = apk + ".part"
with zipfile.ZipFile(part, "w", zipfile.ZIP_DEFLATED, compresslevel=1) as z:
    z.writestr("assets/bin/Data/unity_app_guid", guid.hexdigest())
    z.write(resources, "assets/bin/Data/Resources/unity default resources")
    z.write(image, "assets/bin/Data/data.unity3d")
os.replace(part, apk)
print("data.apk: %d bytes" % os.path.getsize(apk), flush=True)
