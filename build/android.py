#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin (run by Maven in generate-sources).

- Unpacks each AAR's classes.jar and libs/*.jar from target/aar into target/classes (androidx.test
  AARs into target/test-classes), since Maven puts no AAR on a class path.
- Writes an R class for each library package from its AAR's R.txt, one id per (type, name) in
  package byte 0x7e, so library code that reads its R ids at run time finds them.
- Runs Debian's aapt on the app's manifest, res and assets: the app's R and target/resources.ap_.
- Compiles the R classes into target/classes and writes the test_config.properties through which
  Robolectric finds the app.
"""
import io
import pathlib
import re
import subprocess
import zipfile

ROOT = pathlib.Path.cwd()
TARGET = ROOT / "target"
MAIN = ROOT / "src" / "main"
GEN = TARGET / "generated-sources" / "r"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename == "META-INF/MANIFEST.MF":
                continue
            out = dest / entry.filename
            out.parent.mkdir(parents=True, exist_ok=True)
            body = jar.read(entry)
            if entry.filename.startswith("META-INF/services/") and out.exists():
                body = out.read_bytes().rstrip(b"\n") + b"\n" + body
            out.write_bytes(body)


def library_resources():
    """Unpacks every AAR and returns {package: {type: {name: value}}} from their R.txt files."""
    ids, packages, type_index, counts = {}, {}, {}, {}
    for aar in sorted((TARGET / "aar").glob("*.aar")):
        dest = TARGET / ("test-classes" if aar.name.startswith("androidx.test.") else "classes")
        with zipfile.ZipFile(aar) as zf:
            names = zf.namelist()
            for name in names:
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack_jar(zf.read(name), dest)
            if "R.txt" not in names:
                continue
            manifest = zf.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rows = [line.split(None, 3) for line in zf.read("R.txt").decode().splitlines() if line.strip()]
        local = {}
        for kind, rtype, name, value in rows:
            if kind == "int" and rtype != "styleable":
                key = (rtype, name)
                if key not in ids:
                    type_index.setdefault(rtype, len(type_index) + 1)
                    counts[rtype] = counts.get(rtype, -1) + 1
                    ids[key] = 0x7E000000 | (type_index[rtype] << 16) | counts[rtype]
                local[int(value, 16)] = ids[key]
        fields = packages.setdefault(package, {})
        for kind, rtype, name, value in rows:
            if kind == "int[]":
                refs = [v.strip() for v in value.strip("{} ").split(",") if v.strip()]
                mapped = [hex(local.get(int(v, 16), int(v, 16))) for v in refs]
                fields.setdefault(rtype, {})[name] = ("int[]", "{ " + ", ".join(mapped) + " }")
            elif rtype == "styleable":
                fields.setdefault(rtype, {})[name] = ("int", value)
            else:
                fields.setdefault(rtype, {})[name] = ("int", hex(ids[(rtype, name)]))
    return packages


def write_library_r(packages):
    for package, types in packages.items():
        lines = [f"package {package};", "", "public final class R {"]
        for rtype, fields in sorted(types.items()):
            lines.append(f"  public static final class {rtype} {{")
            for name, (kind, value) in sorted(fields.items()):
                final = "" if kind == "int[]" else "final "
                lines.append(f"    public static {final}{kind} {name} = {value};")
            lines.append("  }")
        lines.append("}")
        out = GEN / package.replace(".", "/") / "R.java"
        out.parent.mkdir(parents=True, exist_ok=True)
        out.write_text("\n".join(lines) + "\n")


def main():
    GEN.mkdir(parents=True, exist_ok=True)
    write_library_r(library_resources())
    command = ["aapt", "package", "-f", "-m", "-M", str(MAIN / "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-J", str(GEN), "-F", str(TARGET / "resources.ap_")]
    for flag, folder in (("-S", MAIN / "res"), ("-A", MAIN / "assets")):
        if folder.is_dir():
            command += [flag, str(folder)]
    subprocess.run(command, check=True)
    sources = [str(p) for p in GEN.rglob("R.java")]
    subprocess.run(["javac", "-nowarn", "-d", str(TARGET / "classes")] + sources, check=True)
    config = TARGET / "test-classes" / "com" / "android" / "tools" / "test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(
        f"android_merged_manifest={MAIN / 'AndroidManifest.xml'}\n"
        f"android_merged_assets={MAIN / 'assets'}\n"
        f"android_resource_apk={TARGET / 'resources.ap_'}\n"
        "android_custom_package=com.brivito.guard\n")


if __name__ == "__main__":
    main()
