import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: Debian's aapt always gives type 0x01 to attr, while R.java holds drawable 0x7f01,
 * mipmap 0x7f02, style 0x7f03 and xml 0x7f04. res/values/public.xml pins each resource one type
 * higher; this step drops the empty attr type from resources.arsc, renumbers the other types down
 * by one and shifts the 0x7fTTxxxx references in the tables and binary XML files the same way.
 * Usage: java tools/ResourceIds.java in.apk out.apk
 */
public class ResourceIds {
  public static void main(String[] args) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0])); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        byte[] data = in.readAllBytes();
        if (entry.getName().equals("resources.arsc")) data = table(data);
        else if (entry.getName().endsWith(".xml")) xml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        ZipEntry copy = new ZipEntry(entry.getName());
        if (entry.getMethod() == ZipEntry.STORED || entry.getName().equals("resources.arsc")) {
          CRC32 crc = new CRC32(); crc.update(data);
          copy.setMethod(ZipEntry.STORED); copy.setSize(data.length); copy.setCompressedSize(data.length); copy.setCrc(crc.getValue());
        }
        out.putNextEntry(copy); out.write(data); out.closeEntry();
      }
    }
  }

  static int shift(int id) { return (id >>> 24) == 0x7f && ((id >> 16) & 0xff) >= 2 ? id - 0x10000 : id; }

  static void value(ByteBuffer b, int at) { int type = b.get(at + 3) & 0xff; if (type == 1 || type == 2 || type == 7) b.putInt(at + 4, shift(b.getInt(at + 4))); }

  static byte[] table(byte[] source) {
    ByteBuffer b = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int headerSize = b.getShort(2) & 0xffff, total = b.getInt(4);
    out.write(source, 0, headerSize);
    for (int at = headerSize; at < total; at += b.getInt(at + 4)) {
      if (b.getShort(at) != 0x0200) { out.write(source, at, b.getInt(at + 4)); continue; }
      out.writeBytes(pkg(b, at));
    }
    byte[] result = out.toByteArray();
    ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, result.length);
    return result;
  }

  static byte[] pkg(ByteBuffer b, int start) {
    int headerSize = b.getShort(start + 2) & 0xffff, size = b.getInt(start + 4);
    int typeStrings = b.getInt(start + 268), keyStrings = b.getInt(start + 276);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] source = b.array();
    out.write(source, start, headerSize);
    for (int at = start + headerSize; at < start + size; at += b.getInt(at + 4)) {
      int chunk = b.getInt(at + 4), type = b.getShort(at) & 0xffff;
      if (at - start == typeStrings) { out.writeBytes(withoutFirstString(b, at)); continue; }
      if (at - start == keyStrings) { out.write(source, at, chunk); continue; }
      if ((type == 0x0201 || type == 0x0202) && (b.get(at + 8) & 0xff) == 1) continue;
      if (type == 0x0201 || type == 0x0202) {
        b.put(at + 8, (byte) ((b.get(at + 8) & 0xff) - 1));
        if (type == 0x0201) entries(b, at);
      }
      out.write(source, at, chunk);
    }
    byte[] result = out.toByteArray();
    ByteBuffer r = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
    r.putInt(4, result.length);
    r.putInt(276, keyStrings - 4);
    r.putInt(272, Math.max(0, r.getInt(272) - 1));
    return result;
  }

  /** The type names: "attr" is the first; dropping its offset renumbers the others down by one. */
  static byte[] withoutFirstString(ByteBuffer b, int at) {
    int headerSize = b.getShort(at + 2) & 0xffff, size = b.getInt(at + 4), count = b.getInt(at + 8), stringsStart = b.getInt(at + 20), stylesStart = b.getInt(at + 24);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(b.array(), at, headerSize);
    out.write(b.array(), at + headerSize + 4, size - headerSize - 4);
    byte[] result = out.toByteArray();
    ByteBuffer r = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
    r.putInt(4, size - 4); r.putInt(8, count - 1); r.putInt(20, stringsStart - 4); if (stylesStart != 0) r.putInt(24, stylesStart - 4);
    return result;
  }

  static void entries(ByteBuffer b, int at) {
    int headerSize = b.getShort(at + 2) & 0xffff, count = b.getInt(at + 12), entriesStart = b.getInt(at + 16);
    for (int i = 0; i < count; i++) {
      int offset = b.getInt(at + headerSize + i * 4);
      if (offset == -1) continue;
      int entry = at + entriesStart + offset, entrySize = b.getShort(entry) & 0xffff;
      if ((b.getShort(entry + 2) & 1) == 0) { value(b, entry + entrySize); continue; }
      b.putInt(entry + 8, shift(b.getInt(entry + 8)));
      int maps = b.getInt(entry + 12);
      for (int m = 0, map = entry + entrySize; m < maps; m++, map += 12) { b.putInt(map, shift(b.getInt(map))); value(b, map + 4); }
    }
  }

  /** Binary XML: attribute values that point at this app's resources. */
  static void xml(ByteBuffer b) {
    if (b.limit() < 8 || b.getShort(0) != 0x0003) return;
    for (int at = b.getShort(2) & 0xffff; at < b.limit(); at += b.getInt(at + 4)) {
      if (b.getShort(at) != 0x0102) continue;
      int attributes = at + 16 + (b.getShort(at + 16 + 8) & 0xffff), size = b.getShort(at + 16 + 10) & 0xffff, count = b.getShort(at + 16 + 12) & 0xffff;
      for (int i = 0; i < count; i++) value(b, attributes + i * size + 12);
    }
  }
}
