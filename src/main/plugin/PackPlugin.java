/*
 * Build step: turns the plugin APK that aapt made into the asset the SDK installs. The APK is
 * padded to the size the SDK expects (its encrypted form is 20 bytes longer) by a stored entry
 * added to the archive, then encrypted with the SDK's own EncryptionUtil.
 *
 *   java -Djava.library.path=<native> -cp <classes> PackPlugin.java <apk> <asset> <asset size>
 */
import com.wellatra.mjsdk.utils.EncryptionUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;

public class PackPlugin {
    /**
     * Fixed sizes of the zip local file header, central directory header and end record, not
     * counting their variable name and extra fields.
     */
    private static final int LOCAL_HEADER = 30;
    private static final int CENTRAL_HEADER = 46;
    private static final int END_RECORD = 22;
    /**
     * Name of the added entry; it appears in both the local and the central header, so it counts
     * twice in the size sum.
     */
    private static final byte[] PAD_NAME = "assets/padding".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get(args[0]));
        int assetSize = Integer.parseInt(args[2]);
        // Aims 20 bytes below the asset size, so the encrypted output is exactly assetSize; the
        // check below stops the build when it is not.
        byte[] padded = pad(apk, assetSize - 20);
        byte[] sealed = EncryptionUtil.rtbEncryptData(padded, true);
        if (sealed == null || sealed.length != assetSize) {
            throw new IllegalStateException("plugin asset is not " + assetSize + " bytes");
        }
        Path out = Paths.get(args[1]);
        Files.createDirectories(out.getParent());
        Files.write(out, sealed);
    }

    /** Adds a stored entry of zeros before the central directory so the archive is size bytes. */
    static byte[] pad(byte[] zip, int size) {
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Only an end record with no archive comment sits exactly 22 bytes from the end, so the
        // signature check refuses anything else.
        int end = zip.length - END_RECORD;
        if (in.getInt(end) != 0x06054b50) {
            throw new IllegalArgumentException("archive has a comment or is not a zip");
        }
        // The entry count is masked to read it as an unsigned 16-bit value; the central directory
        // size and offset come from the same record.
        int entries = in.getShort(end + 10) & 0xffff;
        int centralSize = in.getInt(end + 12);
        int centralOffset = in.getInt(end + 16);
        // The number of zero bytes that makes the total come out exactly. Example: a 10000-byte
        // APK padded to 12000 bytes gets 12000-10000-30-46-2*14 = 1896 bytes of data.
        int data = size - zip.length - LOCAL_HEADER - CENTRAL_HEADER - 2 * PAD_NAME.length;
        if (data < 0) {
            throw new IllegalArgumentException("archive is already larger than " + size);
        }
        CRC32 crc = new CRC32();
        // The CRC of the zero data goes into both headers. The entry is stored uncompressed, so
        // its compressed and uncompressed sizes are the same.
        crc.update(new byte[data]);

        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Everything before the old central directory is copied unchanged, so the offsets of the
        // existing entries stay valid.
        out.put(zip, 0, centralOffset);
        int localOffset = out.position();
        // Local header of the new entry: version 10, no flags, stored method, fixed time fields,
        // the CRC, both sizes, the name length, no extra field, then the name and the data.
        out.putInt(0x04034b50).putShort((short) 10).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0x21).putInt((int) crc.getValue())
                .putInt(data).putInt(data).putShort((short) PAD_NAME.length).putShort((short) 0)
                .put(PAD_NAME).put(new byte[data]);
        // The old central directory moves back by the size of the new entry. Its records keep
        // their offsets, which still point into the unchanged prefix.
        int newCentralOffset = out.position();
        out.put(zip, centralOffset, centralSize);
        // Central record for the new entry, pointing at localOffset, with no extra field, comment
        // or attributes.
        out.putInt(0x02014b50).putShort((short) 10).putShort((short) 10).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0x21).putInt((int) crc.getValue())
                .putInt(data).putInt(data).putShort((short) PAD_NAME.length).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(localOffset).put(PAD_NAME);
        // The new end record raises both entry counts by one, grows the directory size by the new
        // record, points at the new directory offset and keeps no comment.
        out.putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                .putShort((short) (entries + 1)).putShort((short) (entries + 1))
                .putInt(centralSize + CENTRAL_HEADER + PAD_NAME.length).putInt(newCentralOffset)
                .putShort((short) 0);
        // The buffer was allocated at exactly size bytes and the sum leaves no slack, so the array
        // is full.
        return out.array();
    }
}
