import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: assembles one function block of a script file in the format Decoder reads (ints
 * little-endian, 4-byte string lengths), and whole script files around a main function.
 */
class ScriptWriter {
    static final int LOADINT = 0, CALL = 1, GETENV = 2, PUTENV = 3, GETTABLE = 4, SETTABLE = 5,
        MOVE = 6, LOADK = 7, LOADBOOL = 8, CLEAR = 9, SELF = 10, ADD = 11, SUB = 12, MUL = 13,
        DIV = 14, MOD = 15, POW = 16, UNM = 17, NOT = 18, LEN = 19, CONCAT = 20, JMP = 21, EQ = 22,
        LT = 23, LE = 24, TEST = 25, TESTSET = 26, TAILCALL = 27, RETURN = 28, FORLOOP = 29,
        FORPREP = 30, TFORLOOP = 31, SETLIST = 32, CLOSE = 33, CLOSURE = 34, GETUPVAL = 35,
        SETUPVAL = 36, NEWTABLE = 37, VARARG = 38;
    private final List<Integer> code = new ArrayList<Integer>();
    private final ByteArrayOutputStream constants = new ByteArrayOutputStream();
    private int constantCount;
    private final List<ScriptWriter> prototypes = new ArrayList<ScriptWriter>();
    private final int params;
    private final boolean vararg;
    private int upvalues;

    ScriptWriter(int params, boolean vararg) {
        this.params = params;
        this.vararg = vararg;
    }

    /** 20.12 fixed point. */
    static int fx(double v) {
        // Rounds to nearest: fx(1.5) = 6144.
        return (int) Math.round(v * 4096);
    }

    /** An operand that selects constant index k. */
    static int rk(int k) {
        // Bit 8 of a 9-bit B or C operand marks a constant, so k must stay below 256.
        return 256 + k;
    }

    ScriptWriter op(int op, int a, int b, int c) {
        // Word layout: opcode in bits 0-5, A in bits 6-13, C in bits 14-22, B in bits 23-31, so B
        // and C are 9 bits wide.
        code.add(op | a << 6 | c << 14 | b << 23);
        return this;
    }

    /** An instruction with the wide operand; jumps give their offset unbiased. */
    ScriptWriter wide(int op, int a, int bx) {
        // JMP, FORLOOP and FORPREP take signed offsets, biased into the 18-bit field: -13 is
        // written as 131058.
        if (op == 21 || op == 29 || op == 30) {
            bx += 131071;
        }
        code.add(op | a << 6 | bx << 14);
        return this;
    }

    /** Stores register r in global slot key. */
    ScriptWriter put(int r, int key) {
        return wide(PUTENV, r, integer(key));
    }

    /** Calls builtin code with the n arguments in registers r + 1 and up; results land at r. */
    ScriptWriter builtin(int r, int code, int n) {
        return wide(LOADINT, r, code).op(CALL, r, n + 1, 1);
    }

    int number(double v) {
        return constant(2, fx(v), null);
    }

    int integer(int v) {
        return constant(1, v, null);
    }

    int string(String s) {
        constants.write(0);
        writeString(constants, s);
        // Constant indices count up from 0 across all types. A repeated value gets a new index.
        return constantCount++;
    }

    int name(int id, String text) {
        return constant(3, id, text);
    }

    /**
     * Each constant is a type byte, a 4-byte value, then the text for names. String constants
     * write no value field.
     */
    private int constant(int type, int value, String text) {
        constants.write(type);
        writeInt(constants, value);
        if (text != null) {
            writeString(constants, text);
        }
        return constantCount++;
    }

    /** Adds a nested function; CLOSURE takes the returned index. */
    int prototype(ScriptWriter fn, int upvalueCount) {
        // The upvalue count is written in the nested function's own header.
        fn.upvalues = upvalueCount;
        prototypes.add(fn);
        return prototypes.size() - 1;
    }

    private void write(ByteArrayOutputStream out) {
        writeString(out, "test");
        writeInt(out, 1);
        writeInt(out, 2);
        out.write(upvalues);
        out.write(params);
        out.write(vararg ? 1 : 0);
        out.write(40);
        writeInt(out, code.size());
        for (int word : code) {
            writeInt(out, word);
        }
        writeInt(out, constantCount);
        byte[] k = constants.toByteArray();
        out.write(k, 0, k.length);
        writeInt(out, prototypes.size());
        for (ScriptWriter p : prototypes) {
            p.write(out);
        }
    }

    /** A whole script file: the 12-byte header, this function, the global slot count. */
    byte[] file() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = {0, 0, 0, 0, 0, 0, 1, 0, 4, 0, 0, 0};
        out.write(header, 0, 12);
        write(out);
        writeInt(out, 16);
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 0x12345678 is written 78 56 34 12.
            out.write(v >>> (i << 3));
        }
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        writeInt(out, s.length());
        for (int i = 0; i < s.length(); i++) {
            // One byte per char; write keeps only the low 8 bits.
            out.write(s.charAt(i));
        }
    }
}
