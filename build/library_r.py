"""Writes an R class for each library package (only the names in its AAR's R.txt) and for the app's
second R package, com.prilavik.one.novant, all with the values of the app's R (aapt's R.txt)."""
import os
import re
import sys

app_txt, gen, aar_dir = sys.argv[1:4]

app = {}
for line in open(app_txt):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    app[(typ, name)] = (kind, value)


def write(package, keys):
    by_type = {}
    for typ, name in keys:
        if (typ, name) in app:
            by_type.setdefault(typ, []).append(name)
    out = ["package %s;\n\npublic final class R {" % package]
    for typ in sorted(by_type):
        out.append("  public static final class %s {" % typ)
        for name in sorted(set(by_type[typ])):
            kind, value = app[(typ, name)]
            if kind == "int[]":
                out.append("    public static final int[] %s = %s;" % (name, value))
            else:
                out.append("    public static final int %s = %s;" % (name, value))
        out.append("  }")
    out.append("}\n")
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(out))


packages = {}
for lib in sorted(os.listdir(aar_dir)):
    r_txt = os.path.join(aar_dir, lib, "R.txt")
    manifest = os.path.join(aar_dir, lib, "AndroidManifest.xml")
    if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest).read())
    if not m or m.group(1) == "com.prilavik.one":
        continue
    keys = []
    for line in open(r_txt):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            keys.append((parts[1], parts[2]))
    packages.setdefault(m.group(1), []).extend(keys)

for package, keys in packages.items():
    write(package, keys)

write("com.prilavik.one.novant", list(app))
