import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One compiled script function as read from a script file: its instruction words split into
 * opcode and operand arrays, its constants, and the functions defined inside it.
 * <p>
 * Block layout, ints in the header's byte order: source name, line defined, last line, then
 * bytes upvalue count, parameter count, vararg flag and frame size; the code (count, then words);
 * the constants (count, then a type byte and a value each); the prototypes (count, then blocks).
 * A string is a length of sizeWidth bytes followed by that many ISO-8859-1 bytes.
 */
public final class Decoder {
    public String source;
    public int lineDefined;
    public int upvalueCount;
    public int paramCount;
    public boolean isVararg;
    public int frameSize;
    public byte[] opcodes;
    public short[] argsA;
    public short[] argsB;
    public short[] argsC;
    public int[] argsInt;
    public SlotTable constants;
    public int[] constantIds;
    public String[] constantNames;
    public Decoder[] prototypes;

    private final InputStream stream;
    private final boolean littleEndian;
    private final int sizeWidth;

    public Decoder(InputStream stream, boolean littleEndian, String parentSource, int sizeWidth) throws IOException {
        this.stream = stream;
        this.littleEndian = littleEndian;
        this.sizeWidth = sizeWidth;
        source = readString();
        // A nested function with an empty source name takes its parent's, so toString always names
        // a file.
        if (source.length() == 0 && parentSource != null) {
            source = parentSource;
        }
        lineDefined = readInt();
        // The last-line field is read and dropped to keep the stream in step.
        readInt();
        upvalueCount = readByte();
        paramCount = readByte();
        isVararg = readByte() != 0;
        frameSize = readByte();

        // Word layout: opcode bits 0-5, A bits 6-13, C bits 14-22, B bits 23-31; the wide
        // operand is bits 14-31.
        int n = readInt();
        opcodes = new byte[n];
        argsA = new short[n];
        argsB = new short[n];
        argsC = new short[n];
        argsInt = new int[n];
        for (int i = 0; i < n; i++) {
            int word = readInt();
            // Example: B 1, C 2, A 1, opcode 7 is word 0x808047. The wide operand is 0x808047 >>>
            // 14 = 514, which is B * 512 + C.
            opcodes[i] = (byte) (word & 63);
            argsA[i] = (short) (word >>> 6 & 255);
            argsC[i] = (short) (word >>> 14 & 511);
            // B is the top 9 bits, so the unsigned shift needs no mask.
            argsB[i] = (short) (word >>> 23);
            argsInt[i] = word >>> 14;
        }

        n = readInt();
        constants = new SlotTable(n);
        // The constant count is an upper bound for the named constants. The arrays are trimmed to
        // nameCount below.
        int[] ids = new int[n];
        String[] names = new String[n];
        int nameCount = 0;
        for (int i = 0; i < n; i++) {
            int type = readByte();
            if (type == 0) {
                // Type 0 is a string. Every other type carries an int, and type 3 also carries a
                // name string.
                constants.setSlotWithObject(i, 0, 0, readString());
            } else {
                int value = readInt();
                constants.setSlot(i, type, value);
                if (type == 3) {
                    ids[nameCount] = value;
                    names[nameCount++] = readString();
                }
            }
        }
        constantIds = new int[nameCount];
        constantNames = new String[nameCount];
        System.arraycopy(ids, 0, constantIds, 0, nameCount);
        System.arraycopy(names, 0, constantNames, 0, nameCount);

        prototypes = new Decoder[readInt()];
        for (int i = 0; i < prototypes.length; i++) {
            // Nested functions follow in the same stream, read depth first, with the same byte
            // order and size width.
            prototypes[i] = new Decoder(stream, littleEndian, source, sizeWidth);
        }
    }

    private int readByte() throws IOException {
        int b = stream.read();
        if (b < 0) {
            throw new EOFException("script ends inside " + source);
        }
        return b;
    }

    private int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Little-endian shifts byte i by 8 * i, and big-endian shifts earlier bytes up. Bytes
            // 01 00 00 00 give 1 and 0x01000000 respectively.
            value = littleEndian ? value | readByte() << (i << 3) : value << 8 | readByte();
        }
        return value;
    }

    private String readString() throws IOException {
        int length = readInt();
        // An 8-byte length keeps its value in the low half.
        if (sizeWidth == 8) {
            int high = readInt();
            // In big-endian order the low half is the second int read.
            if (!littleEndian) {
                length = high;
            }
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readByte();
        }
        // ISO-8859-1 maps each byte to one char from 0 to 255.
        return new String(bytes, "ISO-8859-1");
    }

    public final String toString() {
        return source + ":" + lineDefined;
    }
}
