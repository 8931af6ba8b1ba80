#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources: python3 tools/prepare.py BUILD_DIR

1. Unpacks every AAR of the build (Maven's classpath lists) and puts its classes where the compilers
   and the tests see them; rewrites the aapt2-only syntax of their resources for Debian's aapt (v1).
2. Links the source files that are in the build into BUILD_DIR/src (all of src/main/java but those the
   README's out-of-build list names, unless INCLUDE_ALSO names them or is ALL) and Room's database
   package into BUILD_DIR/kapt-src.
3. Packages src/main/res with aapt, pinning each resource to its id in the committed R.java files, then
   exchanges the type ids of anim and attr (see exchange_types), and writes the libraries' R classes.
4. Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])
JAVA = os.path.join(ROOT, "src/main/java")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_FILES = ["com/cyrivia/applock/R.java", "com/cyrivia/ads/R.java"]
APP_PACKAGES = {"com.cyrivia.applock", "com.cyrivia.ads"}
# aapt v1 insists that attr is type 0x01; the committed R files have anim at 0x01 and attr at 0x04.
ANIM, ATTR = 0x01, 0x04


def read_list(name):
    path = os.path.join(OUT, name)
    return [p for p in open(path).read().strip().split(os.pathsep) if p] if os.path.exists(path) else []


# ---------- 1. AARs ----------

FRAMEWORK_ATTRS = set()
# Framework attributes newer than API 29 that libraries' styleables name: their ids on the API the
# tests run on, so that the libraries' R arrays still hold them (aapt leaves them out).
NEWER_ATTRS = {"lStar": 0x01010647}


def rewrite_res(res):
    if not FRAMEWORK_ATTRS:
        FRAMEWORK_ATTRS.update(re.findall(r"android:attr/(\w+):", subprocess.run(
            ["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout))
    """aapt2-only syntax that aapt v1 rejects, rewritten in place."""
    macros = {}
    for folder in [f for f in os.listdir(res) if f.startswith("values")]:
        for name in os.listdir(os.path.join(res, folder)):
            text = open(os.path.join(res, folder, name), encoding="utf-8").read()
            macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text))
    while any("@macro/" in v for v in macros.values()):
        macros = {k: re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) > 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            text = original = open(path, encoding="utf-8").read()
            text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            # attributes newer than the API-29 framework aapt compiles against
            text = re.sub(r"\sandroid:(\w+)=\"[^\"]*\"", lambda m: "" if m.group(1) not in FRAMEWORK_ATTRS
                          else m.group(0), text)
            text = re.sub(r"<(attr|item) name=\"android:(\w+)\"(/>|>[^<]*</item>)", lambda m: ""
                          if m.group(2) not in FRAMEWORK_ATTRS else m.group(0), text)
            if folder.startswith("values"):
                text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
                text = re.sub(r"<id name=(\"[^\"]+\")\s*>\s*</id>", r'<item type="id" name=\1/>', text)
                text = re.sub(r"<attr\s+(?:format=\"[^\"]*\"\s+)?(name=\"android:[^\"]+\")(?:\s+format=\"[^\"]*\")?",
                              r"<attr \1", text)
                text = re.sub(r"<dimen name=(\"[^\"]+\")>([^<]*%)</dimen>",
                              r'<item type="dimen" format="fraction" name=\1>\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                open(path, "w", encoding="utf-8").write(text)


def unpack_aars():
    """Returns [(package, res dir or None, R.txt path or None)] in Maven's resolution order."""
    main = read_list("classpath-main.txt")
    test_only = [p for p in read_list("classpath-test.txt") if p not in main]
    libs = []
    for aar in [p for p in main + test_only if p.endswith(".aar")]:
        name = os.path.basename(aar)[:-4]
        target = os.path.join(OUT, "aars", name)
        classes = os.path.join(OUT, "test-classes" if aar in test_only else "classes")
        stamp = os.path.join(classes, ".unpacked-" + name)
        if not os.path.exists(stamp):
            shutil.rmtree(target, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(target)
            if os.path.isdir(os.path.join(target, "res")):
                rewrite_res(os.path.join(target, "res"))
            jars = [os.path.join(target, "classes.jar")]
            if os.path.isdir(os.path.join(target, "libs")):
                jars += [os.path.join(target, "libs", j) for j in os.listdir(os.path.join(target, "libs"))]
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")
                                          or n.endswith(".kotlin_module")])
            open(stamp, "w").close()
        if aar in test_only:
            continue
        manifest = open(os.path.join(target, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        res = os.path.join(target, "res")
        rtxt = os.path.join(target, "R.txt")
        libs.append((package, res if os.path.isdir(res) else None, rtxt if os.path.exists(rtxt) else None))
    return libs


# ---------- 2. sources ----------

def out_of_build():
    """The paths (relative to src/main/java) that the README's out-of-build list names."""
    readme = open(os.path.join(ROOT, "README.md"), encoding="utf-8").read()
    section = readme.split("<!-- out-of-build -->")[1].split("<!-- /out-of-build -->")[0]
    return re.findall(r"^- `([^`]+)`", section, re.M)


def link_sources():
    excluded = out_of_build()
    also = os.environ.get("INCLUDE_ALSO", "").split()
    for tree in ("src", "kapt-src"):
        shutil.rmtree(os.path.join(OUT, tree), ignore_errors=True)
    for folder, _, files in os.walk(JAVA):
        for name in files:
            rel = os.path.relpath(os.path.join(folder, name), JAVA)
            out = any(rel == e or rel.startswith(e.rstrip("/") + "/") for e in excluded)
            if out and not any(a == "ALL" or rel.startswith(a) for a in also):
                continue
            trees = ["src"]
            if rel.startswith("com/cyrivia/applock/database/") and re.match(r".*/(model|dao|db)/\w+\.kt$", rel):
                trees.append("kapt-src")
            for tree in trees:
                link = os.path.join(OUT, tree, rel)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink(os.path.join(folder, name), link)


# ---------- 3. resources ----------

def committed_ids():
    ids = {}
    for rel in R_FILES:
        kind = None
        for line in open(os.path.join(JAVA, rel), encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"static final int (\w+) = (\d+);", line)
            if m and kind != "styleable":
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


VALUE_TAGS = {"string-array": "array", "integer-array": "array"}


def defined_in_res():
    """{(type, R field name): resource name} of what src/main/res defines, and every id name it uses."""
    found, ids = set(), set()
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding="utf-8", errors="ignore").read() if name.endswith(".xml") else ""
            ids.update(re.findall(r"@\+?id/(\w+)", text))
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                continue
            for tag, attrs in re.findall(r"<([\w-]+)((?:\s+[\w:]+=\"[^\"]*\")*)\s*/?>", text):
                m = re.search(r"\bname=\"([^\"]+)\"", attrs)
                if not m or tag in ("resources", "enum", "flag"):
                    continue
                if tag == "item":
                    kind_m = re.search(r"\btype=\"(\w+)\"", attrs)
                    if not kind_m:
                        continue  # a style's item
                    found.add((kind_m.group(1), m.group(1)))
                elif tag != "declare-styleable" and ":" not in m.group(1):
                    found.add((VALUE_TAGS.get(tag, tag), m.group(1)))
    return {(kind, name.replace(".", "_")): name for kind, name in found}, ids


def lib_symbols(rtxt):
    return [line.split()[:3] for line in open(rtxt) if line.strip()]


def write_pins(libs):
    """values/public.xml pinning every resource that res/ or an AAR defines to its committed id."""
    committed = committed_ids()
    found, used_ids = defined_in_res()
    for _, _, rtxt in libs:
        if rtxt:
            found.update({(kind, name): name for _, kind, name in lib_symbols(rtxt) if (kind, name) not in found})
    swap = {ANIM: ATTR, ATTR: ANIM}
    pins, id_items = [], []
    for (kind, name), value in sorted(committed.items()):
        if kind == "id" and (name in used_ids or (kind, name) in found):
            id_items.append('    <item type="id" name="%s"/>' % name)
        elif (kind, name) not in found:
            continue
        type_id = (value >> 16) & 0xff
        value = (value & 0xff00ffff) | (swap.get(type_id, type_id) << 16)
        pins.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, found.get((kind, name), name), value))
    values = os.path.join(OUT, "pins/values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "public.xml"), "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(pins + id_items))
    return committed


def swap_id(value):
    if value >> 24 == 0x7f and (value >> 16) & 0xff in (ANIM, ATTR):
        return (value & 0xff00ffff) | ((ANIM + ATTR - ((value >> 16) & 0xff)) << 16)
    return value


REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_value(buf, at):
    """A Res_value at offset at: size(2) res0(1) dataType(1) data(4)."""
    if buf[at + 3] in REFERENCE_TYPES:
        struct.pack_into("<I", buf, at + 4, swap_id(struct.unpack_from("<I", buf, at + 4)[0]))


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, kind, header, size
        start += size


def exchange_table(data):
    """resources.arsc with the type ids of anim and attr exchanged everywhere."""
    buf = bytearray(data)
    _, _, table_header, _ = next(chunks(buf, 0, len(buf)))
    for pos, kind, header, size in chunks(buf, table_header, len(buf)):
        if kind != 0x0200:  # package
            continue
        type_strings = pos + struct.unpack_from("<I", buf, pos + 268)[0]
        count = struct.unpack_from("<I", buf, type_strings + 8)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        if count >= ATTR:  # type names are in id order: exchange the two names' offsets
            a, b = offsets + 4 * (ANIM - 1), offsets + 4 * (ATTR - 1)
            buf[a:a + 4], buf[b:b + 4] = buf[b:b + 4], buf[a:a + 4]
        groups, body = {}, pos + header
        for cpos, ckind, cheader, csize in chunks(buf, body, pos + size):
            if ckind not in (0x0201, 0x0202):
                continue
            type_id = buf[cpos + 8]
            buf[cpos + 8] = {ANIM: ATTR, ATTR: ANIM}.get(type_id, type_id)
            if ckind == 0x0201:
                swap_entries(buf, cpos, cheader)
            groups.setdefault(buf[cpos + 8], []).append(bytes(buf[cpos:cpos + csize]))
        # spec and type chunks go back in ascending type id order
        first = min(c for c, k, _, _ in chunks(buf, body, pos + size) if k in (0x0201, 0x0202))
        rest = b"".join(b"".join(groups[t]) for t in sorted(groups))
        buf[first:pos + size] = rest
    return bytes(buf)


def swap_entries(buf, pos, header):
    count, entries_start = struct.unpack_from("<II", buf, pos + 12)
    for i in range(count):
        offset = struct.unpack_from("<I", buf, pos + header + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = pos + entries_start + offset
        size, flags = struct.unpack_from("<HH", buf, entry)
        if not flags & 0x0001:
            swap_value(buf, entry + size)
            continue
        parent, maps = struct.unpack_from("<II", buf, entry + 8)
        struct.pack_into("<I", buf, entry + 8, swap_id(parent))
        items = []
        for j in range(maps):
            at = entry + size + 12 * j
            struct.pack_into("<I", buf, at, swap_id(struct.unpack_from("<I", buf, at)[0]))
            swap_value(buf, at + 4)
            items.append(bytes(buf[at:at + 12]))
        items.sort(key=lambda item: struct.unpack_from("<I", item)[0])
        buf[entry + size:entry + size + 12 * maps] = b"".join(items)


def exchange_xml(data):
    """A compiled XML with the type ids of anim and attr exchanged in its resource map and values."""
    buf = bytearray(data)
    for pos, kind, header, size in chunks(buf, 8, len(buf)):
        if kind == 0x0180:  # resource map
            for at in range(pos + header, pos + size, 4):
                struct.pack_into("<I", buf, at, swap_id(struct.unpack_from("<I", buf, at)[0]))
        elif kind == 0x0102:  # start element
            start, attr_size, attr_count = struct.unpack_from("<HHH", buf, pos + header + 8)
            for i in range(attr_count):
                swap_value(buf, pos + header + start + attr_size * i + 12)
        elif kind == 0x0104:  # text
            swap_value(buf, pos + header + 4)
    return bytes(buf)


def exchange_types(apk_in, apk_out):
    with zipfile.ZipFile(apk_in) as src, zipfile.ZipFile(apk_out, "w") as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = exchange_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = exchange_xml(data)
            dst.writestr(info, data)


def package_resources(libs):
    committed = write_pins(libs)
    gen = os.path.join(OUT, "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", RES, "-S", os.path.join(OUT, "pins")]
    for _, res, _ in libs:
        if res:
            command += ["-S", res]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-F", os.path.join(gen, "resources.ap_"), "-J", gen, "--output-text-symbols", gen]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode:
        sys.exit("aapt failed:\n" + result.stderr)
    exchange_types(os.path.join(gen, "resources.ap_"), os.path.join(OUT, "resources.apk"))
    final = {}
    for line in open(os.path.join(gen, "R.txt")):
        parts = line.split(None, 3)
        if parts[0] == "int" and parts[1] == "styleable":  # an index into its styleable, in decimal
            final[(parts[1], parts[2])] = parts[3].strip()
        elif parts[0] == "int":
            final[(parts[1], parts[2])] = "0x%08x" % swap_id(int(parts[3], 16))
        else:
            ids = [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", parts[3])]
            final[(parts[1], parts[2])] = "{ %s }" % ", ".join("0x%08x" % swap_id(v) for v in ids)
    wrong = [k for k, v in committed.items() if k in final and int(final[k], 16) != v]
    if wrong:
        sys.exit("resources not at their committed ids: %s" % wrong[:20])
    write_library_r(libs, final)


def add_newer_attrs(libs, final):
    for _, _, rtxt in libs:
        for _, kind, name in lib_symbols(rtxt) if rtxt else []:
            m = re.match(r"(\w+?)_android_(\w+)$", name)
            if kind != "styleable" or (kind, name) in final or not m or m.group(2) not in NEWER_ATTRS:
                continue
            ids = [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", final[("styleable", m.group(1))])]
            at = sum(1 for v in ids if v < NEWER_ATTRS[m.group(2)])
            for key, value in list(final.items()):
                if key[0] == "styleable" and key[1].startswith(m.group(1) + "_") and int(value) >= at:
                    final[key] = str(int(value) + 1)
            ids.insert(at, NEWER_ATTRS[m.group(2)])
            final[("styleable", m.group(1))] = "{ %s }" % ", ".join("0x%08x" % v for v in ids)
            final[(kind, name)] = str(at)


def write_library_r(libs, final):
    add_newer_attrs(libs, final)
    classes = {}
    for package, _, rtxt in libs:
        if rtxt and package not in APP_PACKAGES:
            for _, kind, name in lib_symbols(rtxt):
                if (kind, name) in final:
                    classes.setdefault(package, {}).setdefault(kind, {})[name] = final[(kind, name)]
    root = os.path.join(OUT, "generated-sources/r")
    shutil.rmtree(root, ignore_errors=True)
    for package, kinds in classes.items():
        folder = os.path.join(root, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind, names in sorted(kinds.items()):
                f.write("    public static final class %s {\n" % kind)
                for name, value in sorted(names.items()):
                    java_type = "int[]" if value.startswith("{") else "int"
                    f.write("        public static final %s %s = %s;\n" % (java_type, name, value))
                f.write("    }\n")
            f.write("}\n")


# ---------- 4. Robolectric ----------

def write_test_config():
    folder = os.path.join(OUT, "test-classes/com/android/tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyrivia.applock\n"
                % (MANIFEST, os.path.join(OUT, "resources.apk")))


if __name__ == "__main__":
    libraries = unpack_aars()
    link_sources()
    if not os.environ.get("SKIP_RESOURCES"):  # compile-only runs keep the last packaging
        package_resources(libraries)
    write_test_config()
