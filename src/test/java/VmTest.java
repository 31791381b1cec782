/*
 * Assembles small scripts with ScriptWriter, runs each through Sprite's private loader and rebuild
 * step, and checks the globals they store, covering arithmetic, tables, calls, closures, loops,
 * comparisons, concatenation, draw-order sorting and unknown builtins. Numbers travel as 20.12
 * fixed point, so number returns raw values and assertNumber compares them with fx(expected).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Runs compiled scripts the way Sprite boots them: loadScript reads the file into the global
 * function, rebuildSprites runs it in a Runner; results are read back from the global scope.
 */
public class VmTest extends ScriptWriter {
    /**
     * Each run writes scripts<n>.dat under a fresh n counting up from 90, so a load never picks up
     * an earlier test's file.
     */
    private static int stage = 90;

    public VmTest() {
        super(0, false);
    }

    static void run(ScriptWriter main) throws Exception {
        int n = stage++;
        GameHost.writeResource("scripts" + n + ".dat", main.file());
        Method load = Sprite.class.getDeclaredMethod("loadScript", int.class);
        Method rebuild = Sprite.class.getDeclaredMethod("rebuildSprites");
        load.setAccessible(true);
        rebuild.setAccessible(true);
        try {
            load.invoke(null, n);
            rebuild.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the script's own failure so callers see its type and message, which
            // anUnknownBuiltinFails checks.
            throw (Exception) e.getCause();
        }
    }

    static Object global(int key) {
        return Globals.globalScope.get(key);
    }

    static int number(int key) {
        // extra holds the raw 20.12 value, so 1.0 reads as 4096.
        return ((Ref) global(key)).extra;
    }

    static void assertNumber(double expected, int key) {
        assertEquals("global " + key, fx(expected), number(key));
    }

    static Ref ref(int type, int value) {
        Ref r = new Ref();
        r.set(type, value, null);
        return r;
    }

    @Test
    public void arithmeticInFixedPoint() throws Exception {
        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(LOADK, 0, m.number(7)).wide(LOADK, 1, m.number(3));
        m.op(ADD, 2, 0, 1).put(2, 0);
        m.op(SUB, 2, 0, rk(m.number(3))).put(2, 1);
        m.op(MUL, 2, 0, 1).put(2, 2);
        // Division is expected to keep 12 fraction bits: (7 << 24) / fx(3) = 117440512 / 12288 =
        // 9557, about 2.3333.
        m.op(DIV, 2, 0, 1).put(2, 3);
        m.op(MOD, 2, 0, 1).put(2, 4);
        m.op(POW, 2, 0, 1).put(2, 5);
        m.op(UNM, 2, 0, 0).put(2, 6);
        m.op(NOT, 2, 0, 0).put(2, 7);
        // NOT of 0 gives 4096, true, so 0 counts as false here, while NOT of 7 gives 0.
        m.wide(LOADK, 3, m.number(0)).op(NOT, 2, 3, 0).put(2, 8);
        m.wide(LOADK, 3, m.string("abcd")).op(LEN, 2, 3, 0).put(2, 9);
        // -7 mod 3 is expected to be 2: the result takes the divisor's sign.
        m.wide(LOADK, 3, m.number(-7)).op(MOD, 2, 3, 1).put(2, 10);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertNumber(10, 0);
        assertNumber(4, 1);
        assertNumber(21, 2);
        assertEquals((7 << 24) / fx(3), number(3));
        assertNumber(1, 4);
        assertNumber(7, 5);
        assertNumber(-7, 6);
        assertEquals(0, number(7));
        assertEquals(4096, number(8));
        assertNumber(4, 9);
        assertNumber(2, 10);
    }

    @Test
    public void tablesKeysListsAndSelf() throws Exception {
        ScriptWriter m = new ScriptWriter(0, false);
        m.op(NEWTABLE, 0, 0, 0);
        m.op(SETTABLE, 0, rk(m.integer(5)), rk(m.number(11)));
        m.wide(LOADK, 1, m.number(2)).op(SETTABLE, 0, 1, rk(m.string("two")));
        m.op(GETTABLE, 2, 0, rk(m.integer(5))).put(2, 0);
        m.op(GETTABLE, 2, 0, 1).put(2, 1);
        // A number key from a register and the same number as a constant reach one entry, so both
        // reads give "two".
        m.op(GETTABLE, 2, 0, rk(m.number(2))).put(2, 2);
        m.op(NEWTABLE, 3, 0, 0).wide(LOADK, 4, m.number(10)).wide(LOADK, 5, m.string("x"));
        // SETLIST stores registers 4 and 5 at list indexes 1 and 2, which the two reads and the
        // length of 2 below confirm.
        m.op(SETLIST, 3, 2, 1);
        m.wide(LOADK, 6, m.number(1)).op(GETTABLE, 7, 3, 6).put(7, 3);
        m.op(LEN, 7, 3, 0).put(7, 4);
        m.wide(LOADK, 6, m.number(2)).op(GETTABLE, 7, 3, 6).put(7, 5);
        // SELF puts the table in register 9 and its entry 5 in register 8, so global 6 gets 11 and
        // globals 7 and 8 hold the same Context.
        m.op(SELF, 8, 0, rk(m.integer(5))).put(8, 6).put(9, 7).put(0, 8);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertNumber(11, 0);
        assertEquals("two", global(1));
        assertEquals("two", global(2));
        assertNumber(10, 3);
        assertNumber(2, 4);
        assertEquals("x", global(5));
        assertNumber(11, 6);
        assertTrue(global(8) instanceof Context);
        assertSame(global(8), global(7));
    }

    @Test
    public void globalsReadBackWhatWasStored() throws Exception {
        Globals.globalScope.put(700, "seeded");
        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(GETENV, 0, m.integer(700)).put(0, 0);
        m.wide(LOADK, 1, m.number(4)).put(1, 1).wide(GETENV, 2, m.integer(1));
        m.op(ADD, 2, 2, 2).put(2, 2);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertEquals("seeded", global(0));
        assertNumber(8, 2);
    }

    @Test
    public void callsReturnsTailCallsAndVarargs() throws Exception {
        ScriptWriter add3 = new ScriptWriter(3, false);
        // RETURN 3, 3 returns two values, the sum and a copy of the first argument: for 1, 2, 3
        // that is 6 and 1.
        add3.op(ADD, 3, 0, 1).op(ADD, 3, 3, 2).op(MOVE, 4, 0, 0).op(RETURN, 3, 3, 0);
        ScriptWriter tail = new ScriptWriter(1, false);
        tail.wide(GETENV, 1, tail.integer(12)).op(MOVE, 2, 0, 0);
        tail.wide(LOADK, 3, tail.number(10)).wide(LOADK, 4, tail.number(100));
        // TAILCALL runs add3 from global 12 with 1, 10 and 100 in place of this frame, so the
        // caller gets 111 directly.
        tail.op(TAILCALL, 1, 4, 0).op(RETURN, 0, 1, 0);
        ScriptWriter tailBuiltin = new ScriptWriter(1, false);
        // A register holding an integer is called as that builtin, here through a tail call; -9
        // comes back as 9.
        tailBuiltin.wide(LOADINT, 1, 0x1AE).op(MOVE, 2, 0, 0).op(TAILCALL, 1, 2, 0).op(RETURN, 0, 1, 0);
        ScriptWriter varargs = new ScriptWriter(1, true);
        // VARARG copies the two extra arguments into registers 1 and 2, so the result is 20 + 300
        // + 1 = 321.
        varargs.op(VARARG, 1, 3, 0).op(ADD, 3, 1, 2).op(ADD, 3, 3, 0).op(RETURN, 3, 2, 0);

        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(CLOSURE, 0, m.prototype(add3, 0)).put(0, 12);
        m.wide(LOADK, 1, m.number(1)).wide(LOADK, 2, m.number(2)).wide(LOADK, 3, m.number(3));
        m.op(CALL, 0, 4, 3).put(0, 0).put(1, 1);
        m.wide(LOADK, 3, m.number(-5)).builtin(2, 0x1AE, 1).put(2, 2);
        m.wide(CLOSURE, 4, m.prototype(tail, 0)).wide(LOADK, 5, m.number(1));
        m.op(CALL, 4, 2, 2).put(4, 3);
        m.wide(CLOSURE, 6, m.prototype(tailBuiltin, 0)).wide(LOADK, 7, m.number(-9));
        m.op(CALL, 6, 2, 2).put(6, 4);
        m.wide(CLOSURE, 8, m.prototype(varargs, 0));
        m.wide(LOADK, 9, m.number(1)).wide(LOADK, 10, m.number(20)).wide(LOADK, 11, m.number(300));
        m.op(CALL, 8, 4, 2).put(8, 5);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertNumber(6, 0);
        assertNumber(1, 1);
        assertNumber(5, 2);
        assertNumber(111, 3);
        assertNumber(9, 4);
        assertNumber(321, 5);
    }

    @Test
    public void closuresShareAndKeepTheirUpvalues() throws Exception {
        ScriptWriter inc = new ScriptWriter(0, false);
        inc.op(GETUPVAL, 0, 0, 0).op(ADD, 0, 0, rk(inc.number(1))).op(SETUPVAL, 0, 0, 0).op(RETURN, 0, 2, 0);
        ScriptWriter get = new ScriptWriter(0, false);
        get.op(GETUPVAL, 0, 0, 0).op(RETURN, 0, 2, 0);
        ScriptWriter make = new ScriptWriter(0, false);
        make.wide(LOADK, 0, make.number(0));
        // The MOVE after each CLOSURE names register 0 as that closure's upvalue, so inc and get
        // share one cell.
        make.wide(CLOSURE, 1, make.prototype(inc, 1)).op(MOVE, 0, 0, 0);
        make.wide(CLOSURE, 2, make.prototype(get, 1)).op(MOVE, 0, 0, 0);
        make.op(RETURN, 1, 3, 0);
        ScriptWriter getter = new ScriptWriter(0, false);
        getter.op(GETUPVAL, 0, 0, 0).op(RETURN, 0, 2, 0);
        ScriptWriter closeEarly = new ScriptWriter(0, false);
        closeEarly.wide(LOADK, 0, closeEarly.number(5));
        closeEarly.wide(CLOSURE, 1, closeEarly.prototype(getter, 1)).op(MOVE, 0, 0, 0);
        // CLOSE detaches the upvalue while it holds 5, before register 0 becomes 6, so getter
        // still returns 5.
        closeEarly.op(CLOSE, 0, 0, 0).wide(LOADK, 0, closeEarly.number(6));
        closeEarly.op(MOVE, 2, 1, 0).op(CALL, 2, 1, 2).op(RETURN, 2, 2, 0);

        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(CLOSURE, 0, m.prototype(make, 0)).op(CALL, 0, 1, 3);
        m.op(MOVE, 2, 0, 0).op(CALL, 2, 1, 2);
        m.wide(LOADK, 5, m.number(77));
        // inc has run once already, so this call returns 2, and get reads the same 2 from the
        // shared cell.
        m.op(MOVE, 2, 0, 0).op(CALL, 2, 1, 2).put(2, 0);
        m.op(MOVE, 3, 1, 0).op(CALL, 3, 1, 2).put(3, 1);
        m.wide(CLOSURE, 4, m.prototype(closeEarly, 0)).op(CALL, 4, 1, 2).put(4, 2);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertNumber(2, 0);
        assertNumber(2, 1);
        assertNumber(5, 2);
    }

    @Test
    public void numericAndGenericForLoops() throws Exception {
        ScriptWriter iter = new ScriptWriter(2, false);
        // LT with A 1 runs the jump when control < state, returning control + 1; otherwise it
        // returns the nil CLEAR left, so the loop sees 1, 2, 3 and stops.
        iter.op(LT, 1, 1, 0).wide(JMP, 0, 2);
        iter.op(CLEAR, 2, 2, 0).op(RETURN, 2, 2, 0);
        iter.op(ADD, 2, 1, rk(iter.number(1))).op(RETURN, 2, 2, 0);

        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(LOADK, 0, m.number(0));
        m.wide(LOADK, 1, m.number(1)).wide(LOADK, 2, m.number(4)).wide(LOADK, 3, m.number(1));
        // FORPREP jumps to FORLOOP, which runs the body with register 4 at 1 to 4: 1 + 2 + 3 + 4 =
        // 10.
        m.wide(FORPREP, 1, 1).op(ADD, 0, 0, 4).wide(FORLOOP, 1, -2);
        m.put(0, 0);
        m.wide(LOADK, 0, m.number(0));
        m.wide(CLOSURE, 1, m.prototype(iter, 0)).wide(LOADK, 2, m.number(3)).wide(LOADK, 3, m.number(0));
        // The first JMP lands on TFORLOOP, which calls register 1 with 3 and the control; a
        // non-nil result in register 4 becomes the new control and JMP -3 returns to the ADD,
        // summing 1 + 2 + 3 = 6.
        m.wide(JMP, 0, 1).op(ADD, 0, 0, 4).op(TFORLOOP, 1, 0, 1).wide(JMP, 0, -3);
        m.put(0, 1);
        m.wide(LOADK, 6, m.number(-2)).builtin(5, 0x1AE, 1).put(5, 2);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertNumber(10, 0);
        assertNumber(6, 1);
        assertNumber(2, 2);
    }

    /** Stores the truth of "op b c" in global key through the usual compare, jump, load pattern. */
    private static void compare(ScriptWriter m, int op, int b, int c, int key) {
        // When the comparison's result equals A = 1 the jump lands on LOADBOOL true; otherwise
        // LOADBOOL false runs and skips the next one, so register 20 holds the truth either way.
        m.op(op, 1, b, c).wide(JMP, 0, 1).op(LOADBOOL, 20, 0, 1).op(LOADBOOL, 20, 1, 0).put(20, key);
    }

    @Test
    public void comparisonsTestsAndBooleans() throws Exception {
        ScriptWriter m = new ScriptWriter(0, false);
        m.wide(LOADK, 0, m.number(1)).wide(LOADK, 1, m.number(2)).wide(LOADK, 2, m.string("ab"));
        compare(m, EQ, 0, rk(m.number(1)), 0);
        compare(m, EQ, 0, 1, 1);
        compare(m, LT, 0, 1, 2);
        compare(m, LE, 1, rk(m.number(2)), 3);
        compare(m, LT, 1, 0, 4);
        compare(m, EQ, 2, rk(m.string("ab")), 5);
        // Strings compare in lexical order: "ab" < "b" is true and "b" <= "ab" is false.
        compare(m, LT, 2, rk(m.string("b")), 6);
        compare(m, LE, rk(m.string("b")), 2, 7);
        // TEST with C 0 on a true register skips the next LOADK, so global 8 stays 5.
        m.wide(LOADK, 3, m.number(5)).op(LOADBOOL, 4, 1, 0).op(TEST, 4, 0, 0);
        m.wide(LOADK, 3, m.number(111)).put(3, 8);
        // TESTSET with C 0 copies false from register 4, so global 9 is a type 1 value of 0, not
        // 9; with true below it skips the LOADK and 9 stays.
        m.op(LOADBOOL, 4, 0, 0).wide(LOADK, 5, m.number(9)).op(TESTSET, 5, 4, 0).put(5, 9);
        m.op(LOADBOOL, 4, 1, 0).wide(LOADK, 5, m.number(9)).op(TESTSET, 5, 4, 0);
        m.wide(LOADK, 5, m.number(3)).put(5, 10);
        m.op(RETURN, 0, 1, 0);
        run(m);
        int[] truths = {1, 0, 1, 1, 0, 1, 1, 0};
        for (int key = 0; key < truths.length; key++) {
            assertEquals("compare " + key, truths[key] << 12, number(key));
        }
        assertNumber(5, 8);
        assertEquals(0, number(9));
        assertEquals(1, ((Ref) global(9)).type);
        assertNumber(9, 10);
    }

    @Test
    public void concatJoinsNamesAndClearEmptiesRegisters() throws Exception {
        Globals.globalScope.put(13, ref(3, 1001));
        Globals.globalScope.put(14, ref(3, 1002));
        Globals.globalScope.put(1, "before");
        ScriptWriter m = new ScriptWriter(0, false);
        m.name(1001, "foo");
        m.name(1002, "bar");
        m.wide(GETENV, 0, m.integer(13)).wide(GETENV, 1, m.integer(14)).wide(GETENV, 2, m.integer(13));
        // Globals 13 and 14 hold type 3 values numbered like the name constants 1001 and 1002, and
        // CONCAT joins registers 0 to 2 as their texts.
        m.op(CONCAT, 3, 0, 2).put(3, 0);
        m.wide(LOADK, 4, m.string("+")).op(CONCAT, 5, 3, 4).put(5, 2);
        // CLEAR empties registers 4 and 5, so storing register 5 turns global 1, seeded as
        // "before", into null.
        m.wide(LOADK, 4, m.number(5)).wide(LOADK, 5, m.number(6)).op(CLEAR, 4, 5, 0).put(5, 1);
        m.op(RETURN, 0, 1, 0);
        run(m);
        assertEquals("foobarfoo", global(0));
        assertEquals("strings join as they are", "foobarfoo+", global(2));
        assertNull(global(1));
    }

    @Test
    public void drawOrderSortsByKey() throws Exception {
        java.lang.reflect.Field order = Sprite.class.getDeclaredField("order");
        java.lang.reflect.Field keys = Sprite.class.getDeclaredField("sortKeys");
        Method sort = Sprite.class.getDeclaredMethod("quickSort", int.class, int.class);
        order.setAccessible(true);
        keys.setAccessible(true);
        sort.setAccessible(true);
        order.set(null, new short[] {0, 1, 2, 3, 4});
        // Keys include Integer.MAX_VALUE and a tie; order moves with its keys, so sorting over the
        // inclusive range 0 to 4 puts index 3, the key -5, first.
        keys.set(null, new int[] {30, Integer.MAX_VALUE, 20, -5, 20});
        sort.invoke(null, 0, 4);
        assertEquals("[-5, 20, 20, 30, 2147483647]", java.util.Arrays.toString((int[]) keys.get(null)));
        short[] sorted = (short[]) order.get(null);
        assertEquals(3, sorted[0]);
        assertEquals(0, sorted[3]);
        assertEquals(1, sorted[4]);
    }

    @Test
    public void anUnknownBuiltinFails() throws Exception {
        ScriptWriter m = new ScriptWriter(0, false);
        // Builtin 9999 is expected to raise a RuntimeException whose message ends in that code.
        m.builtin(0, 9999, 0).op(RETURN, 0, 1, 0);
        try {
            run(m);
            fail("no failure");
        } catch (RuntimeException e) {
            assertEquals("Undefined function call9999", e.getMessage());
        }
    }
}
