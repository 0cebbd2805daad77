#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

  android.py unpack TARGET            unzip every TARGET/aar/*.aar: classes.jar and libs/*.jar into
                                      TARGET/classes, res/ into TARGET/res/<aar> (made readable by aapt1)
  android.py app ROOT TARGET [EXCL]   copy ROOT/src/main/java to TARGET/src (less the comma-separated
                                      EXCL globs, relative to the app's package), run Debian's aapt for R and the resource apk, and
                                      write Robolectric's test_config.properties
"""
import fnmatch, glob, hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "ru.allevik.apartmentinspector"
# Library packages whose bytecode reads their own R.
EXTRA_PACKAGES = [
    "androidx.activity", "androidx.appcompat", "androidx.appcompat.resources", "androidx.biometric",
    "androidx.compose.foundation", "androidx.compose.material3", "androidx.compose.ui",
    "androidx.compose.ui.graphics", "androidx.core", "androidx.customview.poolingcontainer",
    "androidx.fragment", "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel",
    "androidx.navigation", "androidx.navigation.common", "androidx.savedstate", "androidx.startup",
    "androidx.window", "coil.base",
]


def unpack(target):
    aars = sorted(glob.glob(os.path.join(target, "aar", "*.aar")))
    classes, res = os.path.join(target, "classes"), os.path.join(target, "res")
    stamp = os.path.join(target, "unpacked.stamp")
    key = "\n".join(aars)
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    shutil.rmtree(res, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as f, zipfile.ZipFile(f) as jar:
                        for member in jar.namelist():
                            if member != "META-INF/MANIFEST.MF" and not member.endswith("/"):
                                jar.extract(member, classes)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    out = os.path.join(res, name, entry)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(entry)
                    if entry.endswith(".xml"):
                        text = data.decode("utf-8")
                        # aapt1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
                        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                        text = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
                        data = text.encode("utf-8")
                    open(out, "wb").write(data)
    open(stamp, "w").write(key)


def copy_sources(src, out, excludes):
    patterns = [p.strip() for p in excludes.split(",") if p.strip()]
    wanted = set()
    for folder, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(folder, f), src)
            if any(fnmatch.fnmatch(os.path.relpath(rel, APP_PACKAGE.replace(".", "/")), p) for p in patterns):
                continue
            wanted.add(rel)
            a, b = os.path.join(src, rel), os.path.join(out, rel)
            if not os.path.exists(b) or os.path.getmtime(a) != os.path.getmtime(b) or os.path.getsize(a) != os.path.getsize(b):
                os.makedirs(os.path.dirname(b), exist_ok=True)
                shutil.copy2(a, b)
    for folder, _, files in os.walk(out):
        for f in files:
            rel = os.path.relpath(os.path.join(folder, f), out)
            if rel not in wanted and f != "R.java":
                os.remove(os.path.join(folder, f))


def tree_key(paths):
    h = hashlib.sha1()
    for p in paths:
        for folder, _, files in sorted(os.walk(p)):
            for f in sorted(files):
                full = os.path.join(folder, f)
                h.update(f"{full}:{os.path.getmtime(full)}:{os.path.getsize(full)}\n".encode())
    return h.hexdigest()


def app(root, target, excludes=""):
    copy_sources(os.path.join(root, "src/main/java"), os.path.join(target, "src"), excludes)
    manifest = os.path.join(root, "src/main/AndroidManifest.xml")
    res = os.path.join(root, "src/main/res")
    assets = os.path.join(root, "src/main/assets")
    lib_res = sorted(glob.glob(os.path.join(root, "build/aars/target/res/*/res")))
    apk = os.path.join(target, "resources.ap_")
    r_out = os.path.join(target, "r")
    # The tests' merged manifest: the app's plus the activities that test-only AARs declare
    # (ui-test-manifest's ComponentActivity, which createComposeRule starts).
    test_manifest = os.path.join(target, "test-manifest", "AndroidManifest.xml")
    activities = []
    for aar in sorted(glob.glob(os.path.join(root, "build/test-aars/target/aar/*.aar"))):
        with zipfile.ZipFile(aar) as z:
            activities += re.findall(r"<activity\b[^>]*/>", z.read("AndroidManifest.xml").decode("utf-8"), re.S)
    text = open(manifest, encoding="utf-8").read()
    text = text.replace("</application>", "\n".join(activities) + "\n    </application>")
    test_apk = os.path.join(target, "test-resources.ap_")
    key = tree_key([manifest, res, assets] + lib_res)
    stamp = os.path.join(target, "aapt.stamp")
    if not (os.path.exists(stamp) and open(stamp).read() == key and os.path.exists(test_apk)):
        os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
        open(test_manifest, "w", encoding="utf-8").write(text)
        shutil.rmtree(r_out, ignore_errors=True)
        os.makedirs(r_out)
        for man, out, r in [(manifest, apk, ["-J", r_out]), (test_manifest, test_apk, [])]:
            cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                   "-M", man, "-I", FRAMEWORK, "-F", out, "--extra-packages", ":".join(EXTRA_PACKAGES)] + r
            for d in [res] + lib_res:
                if os.path.isdir(d):
                    cmd += ["-S", d]
            if os.path.isdir(assets):
                cmd += ["-A", assets]
            subprocess.run(cmd, check=True)
        open(stamp, "w").write(key)
    for folder, _, files in os.walk(r_out):
        for f in files:
            rel = os.path.relpath(os.path.join(folder, f), r_out)
            out = os.path.join(target, "src", rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not os.path.exists(out) or open(out, "rb").read() != open(os.path.join(folder, f), "rb").read():
                shutil.copyfile(os.path.join(folder, f), out)
    config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={test_manifest}\nandroid_resource_apk={test_apk}\n"
                f"android_merged_assets={assets}\nandroid_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack(sys.argv[2])
    else:
        app(*sys.argv[2:])
