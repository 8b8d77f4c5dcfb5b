#!/usr/bin/env python3
"""Build step (antrun, generate-sources): unpacks the AAR dependencies, whose classes Maven puts
on no class path, into target/classes, and makes R and the resource apk with Debian's aapt from the
app's and the libraries' resources. Also writes Robolectric's test_config.properties.

Usage: android_resources.py <target dir>
"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.getcwd()
framework = "/usr/share/android-framework-res/framework-res.apk"
classes, unpacked = os.path.join(target, "classes"), os.path.join(target, "aar")
gen, assets = os.path.join(target, "generated-sources", "r"), os.path.join(target, "assets")
for d in (classes, gen, assets):
    os.makedirs(d, exist_ok=True)


def copy_jar(jar_bytes_or_path):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for name in z.namelist():
            if name.endswith("/") or name == "module-info.class" or re.match(r"META-INF/.*\.(SF|RSA|DSA|EC)$", name):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(name))


aars = open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep)
res_dirs, packages = [], []
for aar in sorted(a for a in aars if a):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(unpacked, name)
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + [os.path.join(dest, "libs", j) for j in sorted(os.listdir(os.path.join(dest, "libs")))] if os.path.isdir(os.path.join(dest, "libs")) else [os.path.join(dest, "classes.jar")]:
        if os.path.exists(jar):
            copy_jar(jar)
    if os.path.isdir(os.path.join(dest, "assets")):
        shutil.copytree(os.path.join(dest, "assets"), assets, dirs_exist_ok=True)
    res = os.path.join(dest, "res")
    if not os.path.isdir(res) or not any(os.scandir(res)):
        continue
    # aapt links against Android 10's framework: drop the newer android:lStar attribute, and write
    # <id name="x"/> as an item, which this aapt expects.
    for dirpath, _, files in os.walk(res):
        for fn in files:
            if fn.endswith(".xml") and os.path.basename(dirpath).startswith("values"):
                p = os.path.join(dirpath, fn)
                text = open(p, encoding="utf-8").read()
                fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
                if fixed != text:
                    open(p, "w", encoding="utf-8").write(fixed)
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res_dirs.append(res)

apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", framework,
       "-S", os.path.join(root, "src/main/res")]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\n"
            f"android_merged_manifest={os.path.join(root, 'src/main/AndroidManifest.xml')}\n"
            f"android_merged_assets={assets}\n"
            "android_custom_package=com.dorlatia.app\n")
