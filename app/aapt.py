"""Runs Debian's aapt over the app's resources and every library's (rewritten by ../libs/unpack.py).

Writes the R classes of the app, of the SDK (com.ralronia.aegis) and of each library package to
<target>/generated-sources/r, and the compiled resources to <target>/resources.ap_ (Robolectric reads it).
"""
import os
import subprocess
import sys

project, target = sys.argv[1], sys.argv[2]
libs_res = os.path.join(project, "libs", "target", "aar-res")
packages = ["com.ralronia.aegis"] + open(os.path.join(libs_res, "packages.txt")).read().split()
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "--extra-packages", ":".join(packages),
           "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(project, "src", "main", "res")]
for name in sorted(os.listdir(libs_res)):
    if os.path.isdir(os.path.join(libs_res, name)):
        command += ["-S", os.path.join(libs_res, name)]
command += ["-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", gen, "-F", os.path.join(target, "resources.ap_")]
sys.exit(subprocess.call(command))
