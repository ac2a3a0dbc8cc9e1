#!/usr/bin/env python3
"""Build step run by Maven (generate-sources) before the Kotlin compiler.

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars (one folder each): its
   classes.jar and libs/*.jar go into target/classes, its res/ is handed to aapt.
2. Builds the list pack from plain text (src/main/lists -> target/assets/lists) and the update
   host's sample files (stubs/updates -> target/updates); see pack() for the rules.
3. Runs Debian's aapt over the app's and the AARs' resources: R classes of the AAR packages go to
   target/generated-sources/aapt, manifest, resources and assets to target/resources.ap_, whose
   path Robolectric reads from com/android/tools/test_config.properties.
"""
import hashlib, io, json, os, re, shutil, struct, subprocess, zipfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(top, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def fnv(host):
    """64-bit FNV-1a of the host's UTF-8 bytes, as Lists.fnv."""
    h = 0xcbf29ce484222325
    for b in host.encode():
        h = ((h ^ b) * 0x100000001b3) & 0xFFFFFFFFFFFFFFFF
    return h


def pack(src, out, base=None):
    """Copies src to out, except: NAME.hosts (one host a line, '#' comments) becomes NAME.bin, the
    hosts' FNV-1a hashes sorted as unsigned values and packed little-endian; a folder NAME.zip
    becomes that zip, one entry a file; a .json file that names files ("files": {name: {}}, or
    "file") gets each one's "sha256" filled in from out. With base, src holds only what it adds
    to base: base's files come too, and of a file in both, src's replaces base's, but for a list
    (.hosts, .txt), where src's lines follow base's."""
    def read(folder, name):
        both = [os.path.join(d, name) for d in ([base_of(folder)] if base else []) + [folder]]
        both = [f for f in both if os.path.isfile(f)]
        if not name.endswith((".hosts", ".txt")):
            both = both[-1:]
        return b"".join(open(f, "rb").read() for f in both)

    def base_of(folder):
        return os.path.join(base, os.path.relpath(folder, src))

    def names(folder):
        both = [folder] + ([base_of(folder)] if base else [])
        return sorted({n for d in both if os.path.isdir(d) for n in os.listdir(d)})

    def build(folder, dest):
        if folder.endswith(".zip"):
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                for name in names(folder):
                    z.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), read(folder, name))
            open(dest, "wb").write(buf.getvalue())
            return
        os.makedirs(dest, exist_ok=True)
        for name in names(folder):
            path = os.path.join(folder, name)
            if os.path.isdir(path) or (base and os.path.isdir(os.path.join(base_of(folder), name))):
                build(path, os.path.join(dest, name))
            elif name.endswith(".hosts"):
                hosts = [l.strip().lower() for l in read(folder, name).decode().splitlines()]
                hashes = sorted({fnv(h) for h in hosts if h and not h.startswith("#")})
                open(os.path.join(dest, name[:-6] + ".bin"), "wb").write(
                    b"".join(struct.pack("<Q", h) for h in hashes))
            else:
                open(os.path.join(dest, name), "wb").write(read(folder, name))

    build(src, out)
    for name in (n for n in os.listdir(out) if n.endswith(".json")):
        doc = json.load(open(os.path.join(out, name), encoding="utf-8"))
        sha = lambda f: hashlib.sha256(open(os.path.join(out, f), "rb").read()).hexdigest()
        for f, entry in doc.get("files", {}).items():
            entry["sha256"] = sha(f)
        if "file" in doc:
            doc["sha256"] = sha(doc["file"])
        if "files" in doc or "file" in doc:
            json.dump(doc, open(os.path.join(out, name), "w", encoding="utf-8"), ensure_ascii=False, indent=1)


def main():
    unpacked = os.path.join(target, "aars-unpacked")
    classes = os.path.join(target, "classes")
    shutil.rmtree(unpacked, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    res, packages = [], []
    aars = os.path.join(target, "aars")
    for folder in sorted(os.listdir(aars)):
        for aar in (f for f in os.listdir(os.path.join(aars, folder)) if f.endswith(".aar")):
            dest = os.path.join(unpacked, aar[:-4])
            zipfile.ZipFile(os.path.join(aars, folder, aar)).extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
            manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if os.path.isdir(os.path.join(dest, "res")):
                res.append(os.path.join(dest, "res"))
                # aapt 1 takes no <id name="x"/> tag in values files.
                for values in (os.path.join(d, f) for d, _, fs in os.walk(os.path.join(dest, "res")) for f in fs if f.endswith(".xml")):
                    text = open(values, encoding="utf-8").read()
                    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    if fixed != text:
                        open(values, "w", encoding="utf-8").write(fixed)

    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    pack(os.path.join(top, "src/main/lists"), os.path.join(assets, "lists"))
    updates = os.path.join(target, "updates")
    shutil.rmtree(updates, ignore_errors=True)
    pack(os.path.join(top, "stubs/updates/lists"), os.path.join(updates, "lists"), os.path.join(top, "src/main/lists"))
    pack(os.path.join(top, "stubs/updates/android"), os.path.join(updates, "android"))

    generated = os.path.join(target, "generated-sources/aapt")
    os.makedirs(generated, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(top, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
               "-A", assets, "-S", os.path.join(top, "src/main/res")]
    for r in res:
        command += ["-S", r]
    others = [p for p in packages if p != "androidx.appcompat"]
    command += ["-J", generated, "--custom-package", "androidx.appcompat",
                "--extra-packages", ":".join(others), "-F", apk]
    subprocess.run(command, check=True)

    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write("android_resource_apk=" + apk + "\n")


main()
