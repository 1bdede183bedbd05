"""Runs Debian's aapt over the app's resources and every library's (rewritten by ../libs/unpack.py).

Writes the R classes of the app, of the SDK (com.ralronia.aegis) and of each library package to
<target>/generated-sources/r, and the compiled resources to <target>/resources.ap_ (Robolectric reads it).
"""
import os
import re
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
status = subprocess.call(command)
# android:lStar (API 31) is unknown to this framework-res and was dropped from the styleables;
# library code still reads <Styleable>_android_lStar, which then names the app's own lStar.
for folder, _, files in os.walk(gen):
    for name in files:
        path = os.path.join(folder, name)
        text = open(path).read()
        fixed = re.sub(r"( +)public static int (\w+)_lStar = (\d+);",
                       lambda m: m.group(0) if "%s_android_lStar" % m.group(2) in text else
                       "%s\n%spublic static int %s_android_lStar = %s;" % (m.group(0), m.group(1), m.group(2), m.group(3)),
                       text)
        if fixed != text:
            open(path, "w").write(fixed)
sys.exit(status)
