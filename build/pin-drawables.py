#!/usr/bin/env python3
"""Build step: Debian's aapt keeps resource type 0x01 for attr, while R.java holds drawables at
0x7f01xxxx. The app declares no attrs, so this renumbers the drawable type to 0x01 inside the
packed resources.arsc (type string 1 and the drawable chunks), leaving every other id as aapt gave it."""
import struct, sys, zipfile

def pool_strings(buf, at):
    count, _, flags, start = struct.unpack_from('<IIII', buf, at + 8)
    offs = list(struct.unpack_from('<%dI' % count, buf, at + 28))
    out = []
    for o in offs:
        p = at + start + o
        if flags & 0x100:  # UTF-8: char length, byte length, bytes
            p += 2 if buf[p] & 0x80 else 1
            n = buf[p]; p += 1
            if n & 0x80:
                n = ((n & 0x7f) << 8) | buf[p]; p += 1
            out.append(bytes(buf[p:p + n]).decode('utf-8'))
        else:
            n = struct.unpack_from('<H', buf, p)[0]
            out.append(bytes(buf[p + 2:p + 2 + 2 * n]).decode('utf-16-le'))
    return offs, out

def pin(arsc):
    buf = bytearray(arsc)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            types_at = pos + struct.unpack_from('<I', buf, pos + 268)[0]
            offs, names = pool_strings(buf, types_at)
            if 'drawable' in names and names[0] == 'attr':
                old = names.index('drawable') + 1
                struct.pack_into('<I', buf, types_at + 28, offs[old - 1])
                sub = pos + hsize
                while sub < pos + size:
                    t, _, s = struct.unpack_from('<HHI', buf, sub)
                    if t in (0x0201, 0x0202) and buf[sub + 8] == old:
                        buf[sub + 8] = 1
                    sub += s
        pos += size
    return bytes(buf)

path = sys.argv[1]
with zipfile.ZipFile(path) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(path, 'w') as z:
    for info, data in items:
        z.writestr(info, pin(data) if info.filename == 'resources.arsc' else data)
