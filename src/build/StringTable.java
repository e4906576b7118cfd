import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Build step: turns each readable string file (one string per line, in id order, "\n" for a line
 * break) into the section file that HG.loadSection reads. Usage: StringTable sourceDir targetDir
 * locale section...
 */
public class StringTable {
    public static void main(String[] args) throws IOException {
        for (int i = 3; i < args.length; i++) {
            List<String> lines = Files.readAllLines(new File(args[0], args[i] + ".txt").toPath(), StandardCharsets.UTF_8);
            File target = new File(args[1], args[2] + "." + args[i] + ".lng");
            // The locale prefix goes in the file name, so all locales share targetDir.
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(section(lines));
            }
        }
    }

    /**
     * Length of the whole file (little-endian, itself included), encoding 2 (UTF-8), the string
     * count, then count + 1 offsets into the data that follows the length, then the strings.
     */
    static byte[] section(List<String> lines) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int[] offsets = new int[lines.size() + 1];
        // Offsets count from the encoding byte, just past the 2-byte length: 1 byte of encoding, 2
        // of count, then 2 per offset. Two strings make three offsets, so the first string starts
        // at 3 + 6 = 9.
        int start = 3 + 2 * offsets.length;
        for (int i = 0; i < lines.size(); i++) {
            offsets[i] = start + strings.size();
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            // The two characters backslash and n in the source become a line break.
            new DataOutputStream(utf).writeUTF(lines.get(i).replace("\\n", "\n"));
            // writeUTF puts a 2-byte big-endian length before the modified UTF-8 bytes. Only the
            // bytes are kept, because a string's length comes from the next offset. A string whose
            // encoding exceeds 65535 bytes makes writeUTF throw.
            strings.write(utf.toByteArray(), 2, utf.size() - 2);
        }
        // The extra offset marks the end of the last string, so every string has a next offset.
        offsets[lines.size()] = start + strings.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The file length is 2 + the end offset, since offsets skip the length field. Strings of 3
        // and 4 bytes end at 9 + 7 = 16, so the file is 18 bytes.
        writeShort(file, 2 + offsets[lines.size()]);
        file.write(2);
        writeShort(file, lines.size());
        for (int offset : offsets) {
            writeShort(file, offset);
        }
        strings.writeTo(file);
        // writeShort keeps only the low 16 bits, so a larger section would carry wrong lengths and
        // offsets; the size is checked after writing for that reason.
        if (file.size() > 0xFFFF) {
            throw new IOException("a section is larger than 65535 bytes");
        }
        return file.toByteArray();
    }

    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        // Little-endian: low byte first.
        out.write(value >> 8 & 0xFF);
    }
}
