"""Writes an R class for each library package, holding the entries of that library's R.txt with
the ids aapt gave them in the app's R.txt (the app's R is written by aapt itself)."""
import os, re, sys

app_r, unpacked, out = sys.argv[1:4]
ids = {}
for line in open(app_r):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    ids[(typ, name)] = (kind, value)

for lib in sorted(os.listdir(unpacked)):
    r_txt = os.path.join(unpacked, lib, "R.txt")
    manifest = os.path.join(unpacked, lib, "AndroidManifest.xml")
    if not os.path.exists(r_txt) or not os.path.exists(manifest):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest).read())
    if not m or m.group(1) == "com.spacemushrooms.stickery":
        continue
    package = m.group(1)
    types = {}
    for line in open(r_txt):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) < 4:
            continue
        kind, typ, name, _ = parts
        if (typ, name) in ids:
            types.setdefault(typ, []).append((name,) + ids[(typ, name)])
    if not types:
        continue
    path = os.path.join(out, *package.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for typ, entries in sorted(types.items()):
            f.write("  public static final class %s {\n" % typ)
            for name, kind, value in entries:
                f.write("    public static %s %s = %s;\n" % (kind, name, value))
            f.write("  }\n")
        f.write("}\n")
