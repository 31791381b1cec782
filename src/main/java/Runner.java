/*
 * Runs compiled script functions on one register stack shared by all call frames, and dispatches
 * numbered builtins that act on sprites, the tile map, fonts, save data and keys. startCall puts a
 * closure and its arguments at the bottom of the stack and pushes the first frame; resume then
 * runs execute. execute reads the current frame's instruction arrays and loops until a RETURN ends
 * it or a builtin sets a non-zero status. CALL, TAILCALL and RETURN push, reuse and pop Cursor
 * frames inside that one loop, while callTop and runNested start nested runs for iterator calls
 * and tail-called builtins. Numbers are 12-bit fixed point, so 4096 is 1.0 and is also the stored
 * true value.
 */
import java.util.Vector;

// ---------------------------------------------------------------------------
// Runner - virtual machine
// ---------------------------------------------------------------------------
public final class Runner {

    /**
     * Sprite the builtins act on when no table argument names another one; when null, callBuiltin
     * falls back to Sprite.sprites[0].
     */
    public Sprite sprite;
    private Context env;
    public Runner caller;
    /**
     * Open upvalues as Slots with a stack index. closeUpvalues scans from the end and stops at the
     * first index below its bound, so the vector must stay ordered by index with the highest last.
     */
    public Vector openUpvalues;

    /**
     * Registers of every frame share this one table; each slot has a type, an int extra and an
     * object, kept in the parallel arrays that startCall copies into.
     */
    public SlotTable stack;
    /**
     * One past the last live slot. CALL and RETURN with a zero B operand, SETLIST with a zero
     * count, and builtin results all measure their values against it.
     */
    public int top;

    /**
     * Cursor objects are created on first use and kept after popFrame, so a later push at the same
     * depth reuses the same object.
     */
    private Cursor[] callFrames;
    /**
     * Number of active frames; the current one sits at index frameDepth - 1, so 0 means there is
     * no frame.
     */
    public int frameDepth;
    /**
     * 0 while running, 1 after a builtin yields, 2 once the outermost RETURN or builtin 0x1F8 ends
     * the script.
     */
    public int status;

    /**
     * Starts with room for ten slots and five frames; both grow by doubling as execute and
     * pushFrame need more.
     */
    public Runner(Sprite sprite, Context env) {
        this.sprite = sprite;
        this.env = env;
        this.stack = new SlotTable(10);
        this.callFrames = new Cursor[5];
        this.openUpvalues = new Vector();
        this.status = 0;
        this.caller = null;
        this.top = 0;
        this.frameDepth = 0;
    }

    /**
     * Raises the depth first so currentFrame returns, and if needed creates, the Cursor at the new
     * top. Only the five fields below are set here; any other field keeps whatever the reused
     * Cursor last held.
     */
    private Cursor pushFrame(Function closure, int frameStart, 
                              int calleeSlot, int argCount, boolean pushedByCall) {
        this.frameDepth++;
        Cursor f = this.currentFrame();
        f.offset = frameStart;
        f.calleeSlot = calleeSlot;
        f.argCount = argCount;
        f.pushedByCall = pushedByCall;
        f.source = closure;
        return f;
    }

    /**
     * Only lowers the depth; the Cursor stays in callFrames for reuse and no stack slot is
     * cleared.
     */
    private void popFrame() {
        this.frameDepth--;
    }

    /**
     * Doubles the array until its length exceeds requiredDepth, copying the old entries. Example:
     * length 5 and requiredDepth 5 give 10.
     */
    private final void ensureFrameCapacity(int requiredDepth) {
        int cap = this.callFrames.length;
        int newCap;
        // The loop has an empty body; it only doubles newCap.
        for (newCap = cap; newCap <= requiredDepth; newCap *= 2);
        if (newCap > cap) {
            Cursor[] newFrames = new Cursor[newCap];
            System.arraycopy(this.callFrames, 0, newFrames, 0, cap);
            this.callFrames = newFrames;
        }
    }

    /**
     * Returns at once while capacity is already above spaceNeeded; otherwise doubles until it is.
     * Example: capacity 10 with 25 needed grows to 40.
     */
    private void ensureStackCapacity(int spaceNeeded) {
        int cap = this.stack.capacity;
        if (cap > spaceNeeded) {
            return;
        }
        int newCap;
        for (newCap = cap; newCap <= spaceNeeded; newCap *= 2);
        this.stack.ensureCapacity(newCap);
    }

    private void setTop(int top) {
        this.top = top;
    }

    /**
     * Copies count slots from srcStart to dest; RETURN's results and TAILCALL's argument shift go
     * through here.
     */
    public final void writeStack(int srcStart, int dest, int count) {
        this.stack.copySlots(srcStart, dest, count);
    }

    /**
     * Closes every open upvalue whose slot is at or above fromSlot, newest first: the Slot drops
     * its host, takes the slot's current value and leaves the vector. RETURN and TAILCALL call
     * this with the frame's offset before they overwrite those slots.
     */
    public final void closeUpvalues(int fromSlot) {
        int i = this.openUpvalues.size();
        for (i--; i >= 0; --i) {
            Slot uv;
            if ((uv = (Slot)this.openUpvalues.elementAt(i)).index < fromSlot)
                return;
            uv.host = null;
            uv.set(this.stack.getObject(uv.index));
            this.openUpvalues.removeElementAt(i);
        }
    }

    /**
     * Fetches the Cursor for the current depth. A read past the array end throws, and the handler
     * grows the array; a depth of 0 is reported instead. A null entry gets a new Cursor bound to
     * this runner.
     */
    private Cursor currentFrame() {
        Cursor f;
        try {
            f = this.callFrames[this.frameDepth - 1];
        } catch (Exception ex) {
            // frameDepth - 1 would be -1, so there is no frame to fetch.
            if (this.frameDepth == 0)
				throw new RuntimeException("index is negative.");
            // Growing until the length exceeds frameDepth - 1 puts the retried read in range.
            // Example: length 5 at depth 6 grows to 10.
            this.ensureFrameCapacity(this.frameDepth - 1);
            f = this.callFrames[this.frameDepth - 1];
        }
        if (f == null) {
            f = new Cursor(this);
            this.callFrames[this.frameDepth - 1] = f;
        }
        return f;
    }

    /**
     * Prepares a run without executing it: closure in slot 0, arguments in slots 1..argCount of
     * all three parallel arrays, and a frame at offset 1 whose callee slot is 0. Example: three
     * arguments leave top at 4. pushedByCall false makes the final RETURN end execute; resume()
     * does the running.
     */
    public final void startCall(Function closure, SlotTable args) {
        this.status = 0;
        // A null args means no arguments; otherwise the count is the table's full capacity.
        int argCount = args == null ? 0 : args.capacity;
        this.top = argCount + 1;
        this.stack.setObject(0, closure);
        if (args != null) {
            System.arraycopy(args.types,   0, this.stack.types,   1, argCount);
            System.arraycopy(args.extras,  0, this.stack.extras,  1, argCount);
            System.arraycopy(args.objects, 0, this.stack.objects, 1, argCount);
        }
        Cursor frame = this.pushFrame(closure, 1, 0, argCount, false);
        if (argCount >= 1) {
            frame.argCount = argCount;
        }
        frame.enter();
    }

    /**
     * Returns false without running once the script has finished with status 2. Otherwise clears a
     * yield and runs from the current frame's pc, which after a yield is just past the CALL that
     * yielded.
     */
    public final boolean resume() {
        if (this.status == 2) {
            return false;
        }
        this.status = 0;
        this.execute();
        return true;
    }

    /**
     * Calls a builtin in a frame of its own with no closure, arguments starting at frameStart. The
     * builtin pushes its results at top; they are moved down and top is set to frameStart - 1 +
     * returnCount, so with frameStart = calleeSlot + 1 the results fill slots from calleeSlot.
     * Example: frameStart 11 and two results leave them in 10 and 11 with top at 12.
     */
    private int runNested(int builtinCode, int frameStart, int calleeSlot, int argCount) {
        Cursor f = this.pushFrame(null, frameStart, calleeSlot, argCount, false);
        // argStart is 0 because the arguments begin at the frame's offset itself.
        int returnCount = this.callBuiltin(builtinCode, f, 0);
        f.moveSlots(this.top - f.offset - returnCount, -1, returnCount);
        this.top = f.offset + returnCount - 1;
        this.popFrame();
        return returnCount;
    }

    /**
     * Calls the function three slots below top with the two slots above it as arguments, runs it
     * to its RETURN in a nested execute, and returns how many results it left. RETURN writes
     * results from the callee's slot and sets top after them, so top - frameBase is that count.
     * Example: callee at 20 returning one value leaves top at 21, and 1 is returned.
     */
    private int callTop(int argCount) {
        // top - 3 holds the callee, and the two arguments end at top - 1.
        int frameBase = this.top - 2 - 1;
        Object callee;
        if ((callee = this.stack.getObject(frameBase)) == null) {
            throw new RuntimeException("tried to call nil");
        }
        if (!(callee instanceof Function)) {
            throw new RuntimeException("tried to call a non-function");
        }
		Cursor f = this.pushFrame((Function)callee, frameBase + 1, frameBase, 2, false);
        f.enter();
        // This nested execute ends at the callee's RETURN, because the frame was pushed with
        // pushedByCall false.
        this.execute();
        return this.top - frameBase;
    }

    /**
     * Runs instructions of the current frame until a RETURN pops a frame whose pushedByCall is
     * false, or a builtin sets a non-zero status. The opcode and operand arrays are cached in
     * locals, so every change of frame (CALL, TAILCALL, RETURN) must reload all of them together
     * with frameBase and calleeSlot.
     */
    private void execute() {
        // Cache frame fields in locals
        Cursor frame = this.currentFrame();
        // The closure's Decoder supplies this frame's instruction arrays and frame size.
        Function closure = frame.source;
        Decoder line = closure.definition;

        // Reserves the frame's registers plus six spare slots above them; every change of frame
        // below repeats this check for the new frame.
        this.ensureStackCapacity(frame.offset + line.frameSize + 6);

        byte[] opcodes = line.opcodes;
        short[] argsA   = line.argsA;
        short[] argsB   = line.argsB;
        short[] argsC   = line.argsC;
        int[]   argsInt = line.argsInt;
        // frameBase and calleeSlot will be re-read from frame on restore points

        int frameBase = frame.offset;
        int calleeSlot = frame.calleeSlot;

        // Runs until a case returns; there is no other exit.
        for (;;) {
            // Each case must advance pc past its own word exactly once, plus any extra words it
            // consumes.
            byte rawOp = opcodes[frame.pc];
            // A is read before any case moves pc, so each case reads its other operands at the
            // same pc before its own pc++.
            short A    = argsA[frame.pc];

            switch (rawOp) {

                // ----------------------------------------------------------
                // OP 0: LOADINT
                // dst = frameBase + A; load signed int
                // ----------------------------------------------------------
                case 0: {
                    int dst = frameBase + A;
                    int val = argsInt[frame.pc++];
                    // Type 4 is the type CALL treats as a builtin, using the extra as its code, so
                    // a register loaded here can be called as that builtin.
                    this.stack.setSlot(dst, 4, val);
                    break;
                }

                // ----------------------------------------------------------
                // OP 1: CALL
                // ----------------------------------------------------------
                case 1: {
                    // The stored B is the argument count plus one; a stored 0 becomes -1, meaning
                    // the arguments run up to the current top.
                    short B = (short) (argsB[frame.pc] - 1);
                    short C = argsC[frame.pc++];

                    if (B != -1) {
                        // Fixed count: top goes just past the last argument. Example: A = 2 and
                        // stored B = 3 mean two arguments in A + 1 and A + 2, and top becomes
                        // frameBase + 5.
                        this.setTop(frameBase + A + B + 1);
                    } else {
                        // Variable count: every slot from A + 1 up to top is an argument.
                        B = (short) (this.top - frameBase - A - 1);
                    }
                    // Read again once the call comes back, in RETURN for script functions or just
                    // below for builtins.
                    frame.resetTop = (C != 0);

                    int funcSlot = frameBase + A;
                    int slotType = this.stack.getType(frameBase + A);

                    // Type 0 is taken as a script function; the object is cast to Function with no
                    // further check.
                    if (slotType == 0) {
                        // Script function
                        Function callee = (Function) this.stack.getObject(funcSlot);
                        // pushedByCall true makes the callee's RETURN come back into this loop
                        // rather than leaving execute.
                        Cursor nf = this.pushFrame(callee, funcSlot + 1, funcSlot, B, true);
                        // The new frame's offset is funcSlot + 1, so its register 0 holds the
                        // first argument.
                        nf.enter();

                        // Restore registers from new frame
                        frame       = nf;
                                    // Every cached local must follow the new frame, as execute's
                                    // doc comment requires.
                                    closure     = nf.source;
                                    line        = closure.definition;
                        this.ensureStackCapacity(frame.offset + line.frameSize + 6);
                        opcodes     = line.opcodes;
                                    argsA       = line.argsA;
                                    argsB       = line.argsB;
                                    argsC       = line.argsC;
                                    argsInt     = line.argsInt;
                        frameBase   = frame.offset;
                        calleeSlot  = frame.calleeSlot;
                    } else if (slotType == 4) {
                        // Builtin
                        int callee = this.stack.getExtra(frame.offset + A);
                        // Arguments start at A + 1, just after the slot holding the builtin code.
                        // The builtin pushes its results at top and returns their count.
                        int result = this.callBuiltin(callee, frame, A + 1);
                        // Position of the first result relative to frameBase. Example: A = 2 with
                        // two arguments leaves top at frameBase + 5; one pushed result moves top
                        // to + 6, so resultBase is 5, slot 5 is copied to slot 2 and top becomes
                        // frameBase + 3.
                        int resultBase = this.top - (frame.offset) - result;
                        this.stack.copySlots(frameBase + resultBase, frameBase + A, result);
                        this.setTop(frameBase + A + result);
                        // A non-zero C in this CALL asks for top to go back to the frame end
                        // rather than stay after the results.
                        if (frame.resetTop)
                            this.setTop(frameBase + line.frameSize);
                        // A yield or end from the builtin leaves execute. pc is already
                        // past this CALL, so resume() continues after it.
                        if (this.status != 0)
                            return;
                    } else {
                        // Slot types other than 0 and 4 cannot be called.
                        throw new RuntimeException("Tried to call a non-function: " + slotType);
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 2: GETENV
                // ----------------------------------------------------------
                case 2: {
                    Function function = frame.source;
                    Decoder definition = function.definition;
                    // The variable name is the extra of the constant picked by the Int operand,
                    // looked up in the closure's scope.
                    this.stack.setObject(frameBase + A, function.scope.get(definition.constants.getExtra(argsInt[frame.pc++])));
                    break;
                }

                // ----------------------------------------------------------
                // OP 3: PUTENV
                // ----------------------------------------------------------
                case 3: {
                    Function function = frame.source;
                    Decoder definition = function.definition;
                    // Same name lookup as GETENV; the register's object is stored under that name.
                    function.scope.put(definition.constants.getExtra(argsInt[frame.pc++]), this.stack.getObject(frameBase + A));
                    break;
                }

                // ----------------------------------------------------------
                // OP 4: GETTABLE
                // ----------------------------------------------------------
                case 4: {
                    short B      = argsB[frame.pc];
                    short C      = argsC[frame.pc++];
                    // B names the register holding the table; C is a register below 256 or
                    // constant C - 256 at or above it.
                    Context ctx  = (Context) this.stack.getObject(frameBase + B);
                    Object  result  = null;

                    if (C >= 256) {
                        Decoder definition = frame.source.definition;
                        // A constant of type 2 is looked up with getSparse, any other constant
                        // type with get, both keyed by the constant's extra.
                        if (definition.constants.getType(C - 256) == 2) {
                            result = ctx.getSparse(definition.constants.getExtra(C - 256));
                        } else {
                            result = ctx.get(definition.constants.getExtra(C - 256));
                        }
                    } else {
                        // A register key always goes through getSparse with the register's extra.
                        result = ctx.getSparse(this.stack.getExtra(frameBase + C));
                    }
                    this.stack.setObject(frameBase + A, result);
                    break;
                }

                // ----------------------------------------------------------
                // OP 5: SETTABLE
                // ----------------------------------------------------------
                case 5: {
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    // Here A holds the table, B the key and C the value, with B and C each a
                    // register below 256 or a constant at or above it.
                    Context ctx   = (Context) this.stack.getObject(frameBase + A);
                    // readOperand turns a type 3 constant into its name string before it is
                    // stored.
                    Object  value = this.readOperand(frame, C, frame.source.definition);
                    if (B >= 256) {
                        Decoder definition = frame.source.definition;
                        if (definition.constants.getType(B - 256) == 2) {
                            ctx.putSparse(definition.constants.getExtra(B - 256), value, false);
                        } else {
                            ctx.put(definition.constants.getExtra(B - 256), value);
                        }
                    } else {
                        // Register keys use putSparse with the slot's extra, matching how GETTABLE
                        // reads them.
                        ctx.putSparse(this.stack.getExtra(frameBase + B), value, false);
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 6: POINTER (MOVE)
                // ----------------------------------------------------------
                case 6: {
                    // Copies only the object part, through setObject.
                    this.stack.setObject(frameBase + A, this.stack.getObject(frameBase + argsB[frame.pc++]));
                    break;
                }

                // ----------------------------------------------------------
                // OP 7: LOADK
                // ----------------------------------------------------------
                case 7: {
                    Decoder definition = frame.source.definition;
                    int constIdx  = argsInt[frame.pc++];
                    Object k      = definition.constants.getObject(constIdx);
                    // A type 3 constant is a Ref that is turned into its name string here, so the
                    // register receives a String.
                    if (definition.constants.getType(constIdx) == 3) {
                        k = constantToString(definition, k);
                    }
                    this.stack.setObject(frameBase + A, k);
                    break;
                }

                // ----------------------------------------------------------
                // OP 8: LOADBOOL  (store B as boolean, skip next if C)
                // ----------------------------------------------------------
                case 8: {
                    short Bb = argsB[frame.pc];
                    // True is stored as 4096, the fixed-point 1.0, in a slot of type 1; false is
                    // 0.
                    this.stack.setSlot(frameBase + A, 1, (Bb == 0) ? 0 : 1 << 12);
                    short Cb = argsC[frame.pc++];
                    // A non-zero C skips the next instruction word.
                    if (Cb != 0) {
                        frame.pc++;
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 9: CLEAR  (registers A..A+B)
                // ----------------------------------------------------------
                case 9: {
                    short B = argsB[frame.pc++];
                    frame.clearSlots(A, B);
                    break;
                }

                // ----------------------------------------------------------
                // OP 10: SELF
                // ----------------------------------------------------------
                case 10: {
                    short B  = argsB[frame.pc];
                    short C  = argsC[frame.pc++];
                    // Prepares a method call: A gets the method found under key C in the table at
                    // B, and A + 1 gets the table itself, so a CALL at A passes the table as first
                    // argument.
                    Context ctx = (Context) this.stack.getObject(frameBase + B);
                    Object  result2 = null;

                    if (C >= 256) {
                        Decoder definition = frame.source.definition;
                        // Unlike GETTABLE, a constant key here always goes through get, whatever
                        // its constant type.
                        result2 = ctx.get(definition.constants.getExtra(C - 256));
                    } else {
                        result2 = ctx.getSparse(this.stack.getExtra(frameBase + C));
                    }
                    this.stack.setObject(frameBase + A,     result2);
                    this.stack.setObject(frameBase + A + 1, ctx);
                    break;
                }

                // ----------------------------------------------------------
                // OPs 11-16: ADD, SUB, MUL, DIV, MOD, POW
                // ----------------------------------------------------------
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // Each operand is a register's extra below 256 or a constant's extra at or
                    // above it, read as 12-bit fixed point.
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    int bInt = 0, cInt = 0, result = 0;

                    if (B - 256 < 0) {
                        bInt = this.stack.getExtra(frameBase + B);
                    } else {
                        Decoder definition = frame.source.definition;
                        bInt = definition.constants.getExtra(B - 256);
                    }

                    if (C - 256 < 0) {
                        cInt = this.stack.getExtra(frameBase + C);
                    } else {
                        Decoder definition = frame.source.definition;
                        cInt = definition.constants.getExtra(C - 256);
                    }

                    // Sums and differences need no rescaling; MUL and DIV correct the scale
                    // through fixedMul and fixedDiv.
                    switch (rawOp) {
                        case 11: result = bInt + cInt; break;
                        case 12: result = bInt - cInt; break;
                        case 13: result = fixedMul(bInt, cInt); break;
                        // A zero divisor makes fixedDiv's long division throw ArithmeticException.
                        case 14: result = fixedDiv(bInt, cInt); break;
                        // Floored modulo b - floor(b / c) * c, so the sign follows c. Example: b =
                        // 7.0 (28672), c = 2.0 (8192) gives 3.5, floor 3.0, 3.0 * 2.0 = 6.0 and
                        // result 1.0 (4096); b = -7.0 floors -3.5 to -4.0 and also gives 1.0.
                        case 15:
                            if (cInt != 0) {
                                int divResult = fixedDiv(bInt, cInt);
                                int intPart   = floorFixed(divResult);
                                result = bInt - fixedMul(intPart, cInt);
                            } else {
                                result = bInt; // modulo by zero returns the base
                            }
                            break;
                        case 16: result = bInt; /* POW returns the base */ break;
                    }

                    // Every arithmetic result is stored with type 2.
                    this.stack.setSlot(frameBase + A, 2, result);
                    break;
                }

                // ----------------------------------------------------------
                // OP 17: UNM (unary minus)
                // ----------------------------------------------------------
                case 17: {
                    short B = argsB[frame.pc++];
                    // Negates the extra and stores it as type 2, keeping the fixed-point scale.
                    this.stack.setSlot(frameBase + A, 2, -this.stack.getExtra(frameBase + B));
                    break;
                }

                // ----------------------------------------------------------
                // OP 18: NOT
                // ----------------------------------------------------------
                case 18: {
                    short B = argsB[frame.pc++];
                    // The slot's extra decides truth: non-zero is true, so NOT stores 0; a zero
                    // extra gives true as 4096.
                    this.stack.setSlot(frameBase + A, 1, (this.stack.getExtra(frameBase + B) != 0) ? 0 : 4096);
                    break;
                }

                // ----------------------------------------------------------
                // OP 19: LENGTH (#)
                // ----------------------------------------------------------
                case 19: {
                    short B    = argsB[frame.pc++];
                    Object oval = this.stack.getObject(frameBase + B);
                    int   len  = 0;
                    if (oval instanceof Context) {
                        // Counts are scaled to fixed point. Example: "abc" gives 3 << 12 = 12288.
                        // Any other kind of value gives 0.
                        len = ((Context) oval).size() << 12;
                    } else if (oval instanceof String) {
                        len = ((String) oval).length() << 12;
                    }
                    this.stack.setSlot(frameBase + A, 2, len);
                    break;
                }

                // ----------------------------------------------------------
                // OP 20: CONCAT
                // ----------------------------------------------------------
                case 20: {
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    Decoder definition = frame.source.definition;

                    short bSlot = B;
                    short cSlot = C;

                    // Starts from operand C and prepends the earlier slots down to B, skipping
                    // null slots. Example: B = 1, C = 3 holding "a", null, "c" yields "ac".
                    String result = constantToString(definition, this.stack.getObject(frameBase + cSlot));
                    cSlot--;

                    while (bSlot <= cSlot) {
                        // nullCount counts the run of non-null slots directly below the current
                        // end.
                        if (result != null) {
                            // Count contiguous non-null slots from cSlot downward
                            int nullCount = 0;
                            for (int k1 = cSlot; bSlot <= k1; --k1) {
                                Object o = this.stack.getObject(frameBase + k1);
                                if (o == null) break;
                                nullCount++;
                            }
                            if (nullCount > 0) {
                                StringBuffer s1 = new StringBuffer();
                                // First slot of that run; the run is added in ascending order in
                                // front of the text built so far.
                                int k1 = (cSlot - nullCount) + 1;
                                for (/* k1 already set */; k1 <= cSlot; k1++) {
                                    String seg = constantToString(definition, this.stack.getObject(frameBase + k1));
                                    s1.append(seg);
                                }
                                s1.append(result);
                                result = s1.toString();
                                // Moves past the run; the step below then passes over the null
                                // slot that stopped it.
                                cSlot -= nullCount;
                            }
                        }

                        // Each pass lowers cSlot by at least one, so the loop always ends. When
                        // result is null, slots are passed over without being added.
                        if (bSlot <= cSlot) {
                            --cSlot;
                        }
                    }

                    this.stack.setObject(frameBase + A, result);
                    break;
                }

                // ----------------------------------------------------------
                // OP 21: JMP
                // ----------------------------------------------------------
                case 21: {
                    int jump = argsInt[frame.pc++];
                    // Jump offsets are stored with a bias of 131071 and apply after pc has
                    // already passed the JMP. A stored 131071 falls through, and 131069 goes back
                    // two words from the next instruction.
                    frame.pc += jump - 131071;
                    break;
                }

                // ----------------------------------------------------------
                // OPs 22-24: EQ, LT, LE
                // ----------------------------------------------------------
                case 22:
                case 23:
                case 24: {
                    // B and C each name a register below 256 or a constant at or above it.
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    Object left  = null;
                    Object right = null;

                    if (B - 256 < 0) {
                        left = this.stack.getObject(frameBase + B);
                    } else {
                        Decoder definition = frame.source.definition;
                        left = definition.constants.getObject(B - 256);
                    }
                    // Refs compare by extra. Other values give 0 here, but that 0 is only used
                    // when both sides are Refs.
                    int leftInt = (left instanceof Ref) ? ((Ref)left).extra : 0;

                    if (C - 256 < 0) {
                        right = this.stack.getObject(frameBase + C);
                    } else {
                        Decoder definition = frame.source.definition;
                        right = definition.constants.getObject(C - 256);
                    }
                    int rightInt = (right instanceof Ref) ? ((Ref)right).extra : 0;

                    if (left instanceof Ref && right instanceof Ref) {
                        // EQ on refs compares with a tolerance of 40
                        if (rawOp == 22) {
                            boolean cond = Math.abs(leftInt - rightInt) < 40;
                            // A selects the wanted outcome: with A = 0 a true comparison skips the
                            // next word, with A non-zero a false one does. Example: EQ with A = 1
                            // on Refs with extras 100 and 200 is false, so pc skips.
                            if (cond == (A == 0)) {
                                frame.pc++;
                            }
                        } else if (rawOp == 23) {
                            boolean cond = leftInt < rightInt;
                            if (cond == (A == 0)) {
                                frame.pc++;
                            }
                        } else {
                            boolean cond = leftInt <= rightInt;
                            if (cond == (A == 0)) {
                                frame.pc++;
                            }
                        }
                    } else if (left instanceof String && right instanceof String) {
                        if (rawOp == 22) {
                            boolean cond = left.equals(right);
                            if (cond == (A == 0)) {
                                frame.pc++;
                            }
                        } else {
                            // compareTo orders strings by UTF-16 code units, so "B" comes before
                            // "a".
                            int cmp = ((String)left).compareTo((String)right);
                            if (rawOp == 23) {
                                boolean cond = cmp < 0;
                                if (cond == (A == 0)) frame.pc++;
                            } else {
                                boolean cond = cmp <= 0;
                                if (cond == (A == 0)) frame.pc++;
                            }
                        }
                    } else {
                        // Reference equality for other types
                        boolean eq = (left == right);
                        // Also covers mixed types; LT and LE on these values use the same identity
                        // test.
                        if (eq == (A == 0)) {
                            frame.pc++;
                        }
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 25: TEST  (if (truth(A) == (C==0)) then pc++)
                // ----------------------------------------------------------
                case 25: {
                    short C = argsC[frame.pc++];
                    // Truth is the slot's extra being non-zero, as in NOT.
                    boolean truthyA   = this.stack.getExtra(frameBase + A) != 0;
                    boolean accepted  = (C == 0);
                    // Example: C = 0 with a truthy A skips the next word; with a falsy A the next
                    // word runs.
                    if (truthyA == accepted)
                        frame.pc++;
                    break;
                }

                // ----------------------------------------------------------
                // OP 26: TESTSET
                // ----------------------------------------------------------
                case 26: {
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    int  bVal  = this.stack.getExtra(frameBase + B);
                    boolean cond  = bVal != 0;
                    boolean cVal  = (C == 0);
                    // When B's truth equals C != 0, A receives that truth as a boolean, 4096 or 0,
                    // not B's value; otherwise the next word is skipped. Example: C = 1 and a
                    // non-zero extra in B set A to 4096.
                    if (cond != cVal) {
                        this.stack.setSlot(frameBase + A, 1, (bVal != 0) ? 4096 : 0);
                    } else {
                        frame.pc++;
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 27: TAILCALL
                // ----------------------------------------------------------
                case 27: {
                    short B = argsB[frame.pc];
                    frame.pc++;
                    // Upvalues over the outgoing frame close before the shift below overwrites its
                    // slots.
                    int callBase = frame.offset;
                    this.closeUpvalues(callBase);

                    int argCount;
                    // As in CALL, a stored B of 0 means the arguments run up to top.
                    if ((argCount = B - 1) == -1) {
                        argCount = this.top - frame.offset - A - 1;
                    }
                    // The flag is set by the outgoing function's own CALLs; clearing it keeps it
                    // from carrying into the callee that reuses this frame.
                    frame.resetTop = false;

                    Object callee2 = this.stack.getObject(frame.offset + A);
                    // The callee's registers start just above the slot that held the tail caller,
                    // so the frame keeps its place on the stack. Example: calleeSlot 10 puts the
                    // new frame at 11.
                    int newBase    = calleeSlot + 1;

                    // Move the callee and its arguments down to the frame start
                    this.writeStack(callBase + A, calleeSlot, argCount + 1);
                    // Example: calleeSlot 10 with two arguments moves callee and arguments into
                    // 10..12 and sets top to 13.
                    this.setTop(calleeSlot + argCount + 1);

                    if (callee2 instanceof Function) {
                        Function calleeClosure = (Function) callee2;
                        // The frame is reused in place: pushedByCall and calleeSlot stay, so the
                        // callee's RETURN goes where the tail caller's would have gone.
                        frame.offset   = newBase;
                        frame.argCount = argCount;
                        frame.source   = calleeClosure;
                        frame.enter();
                    } else {
                        // Globals.fail reports the value; if it returns, the callee is cast to Ref
                        // below.
                        if (!(callee2 instanceof Ref)) {
                            Globals.fail("Tried to call a non-function: " + callee2);
                        }
                        Runner oldR = this;
                        // A Ref callee is a builtin whose code is its extra. runNested places
                        // its results starting at calleeSlot.
                        this.runNested(((Ref)callee2).extra, newBase, calleeSlot, argCount);
                        // Read after runNested popped its own frame, so lastF is the tail-calling
                        // frame about to be popped.
                        Cursor lastF = this.currentFrame();
                        // Pops the tail-calling frame; the builtin's results already sit from
                        // calleeSlot.
                        oldR.popFrame();

                        if (oldR != this) {
                            if (oldR.frameDepth == 0 && this.caller == oldR) {
                                this.caller = oldR.caller;
                                oldR.caller = null;
                                this.caller.currentFrame();
                                this.stack.setSlot(this.top++, 1, 4096);
                            }
                            frame = this.currentFrame();
                            if (frame.source == null) return;
                        } else {
                            // A frame pushed by startCall or callTop ends execute here, as in
                            // RETURN; a frame pushed by CALL returns to its caller inside this
                            // loop.
                            if (!lastF.pushedByCall) return;
                            frame = this.currentFrame();
                            // Honours the caller's CALL request to reset top to its frame end.
                            if (frame.resetTop) {
                                frame.setSize(frame.source.definition.frameSize);
                            }
                        }
                    }

                    // Reloads every cached local for whichever frame now runs.
                    closure  = frame.source;
                    line     = closure.definition;
                    this.ensureStackCapacity(frame.offset + line.frameSize + 6);
                    opcodes   = line.opcodes;
                    argsA     = line.argsA;
                    argsB     = line.argsB;
                    argsC     = line.argsC;
                    argsInt   = line.argsInt;
                    frameBase = frame.offset;
                    calleeSlot = frame.calleeSlot;
                    break;
                }

                // ----------------------------------------------------------
                // OP 28: RETURN
                // ----------------------------------------------------------
                case 28: {
                    short B = argsB[frame.pc++];
                    // The stored B is the result count plus one; a stored 0 means the results run
                    // from A up to top.
                    B--;
                    // Closing first lets each open upvalue take its slot's value before the
                    // results overwrite slots from calleeSlot upward.
                    this.closeUpvalues(frame.offset);

                    if (B == -1) {
                        B = (short) (this.top - frame.offset - A);
                    }
                    // Results land at calleeSlot, the slot that held the callee. Example: callee at
                    // slot 10 returning two values fills 10 and 11 and leaves top at 12.
                    this.writeStack(frameBase + A, calleeSlot, B);
                    // Example: calleeSlot 10 with two results gives top 12.
                    this.setTop(calleeSlot + B);

                    // A frame pushed by CALL returns to its caller inside this same loop. Frames
                    // from startCall or callTop end execute instead.
                    if (frame.pushedByCall) {
                        // Drops the callee; the caller's Cursor is still in place below it.
                        this.popFrame();
                        // Restore caller frame
                        frame       = this.currentFrame();
                        closure     = frame.source;
                        line        = closure.definition;
                        this.ensureStackCapacity(frame.offset + line.frameSize + 6);
                        opcodes     = line.opcodes;
                                    argsA = line.argsA;
                                    argsB = line.argsB;
                                    argsC = line.argsC;
                                    argsInt = line.argsInt;
                        frameBase   = frame.offset;
                        calleeSlot  = frame.calleeSlot;
                        // The caller's CALL set resetTop. When it is set, top is reset to the end
                        // of the caller's frame rather than left after the results.
                        if (frame.resetTop)
                            this.setTop(frame.offset + line.frameSize);
                        // The caller resumes at its saved pc, just past its CALL.
                        break;
                    } else {
                        // Outermost return: status 2 makes later resume() calls return false. A
                        // callTop frame (a generic for's iterator) returns into its caller instead.
                        this.popFrame();
                        // Only the frame at depth 1 marks the script finished; a callTop frame
                        // pops back to its caller and leaves status as it was.
                        if (this.frameDepth == 0)
                            this.status = 2; // return status
                        return;
                    }
                }

                // ----------------------------------------------------------
                // OP 29: FORLOOP
                // ----------------------------------------------------------
                case 29: {
                    // A holds index, A + 1 limit and A + 2 step, all fixed point; A + 3 is the
                    // copy the loop body sees.
                    int jump  = argsInt[frame.pc++];
                    int index = this.stack.getExtra(frameBase + A);
                    int limit = this.stack.getExtra(frameBase + A + 1);
                    int step  = this.stack.getExtra(frameBase + A + 2);
                    int next  = index + step;
                    this.stack.setSlot(frameBase + A, 2, next);
                    // A positive step counts up to the limit; zero or negative counts down.
                    // Example: init 1.0, limit 3.0, step 1.0 put 1.0, 2.0, 3.0 in A + 3 and stop
                    // when the index reaches 4.0.
                    boolean cond = (step > 0) ? (next <= limit) : (next >= limit);
                    if (cond) {
                        // Taken while the loop continues; the jump uses the same 131071 bias as
                        // JMP.
                        frame.pc += jump - 131071;
                        this.stack.setSlot(frameBase + A + 3, 2, next);
                    } else {
                        // On exit, the loop's slots from A are passed to resetFrom.
                        frame.resetFrom(A);
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 30: FORPREP
                // ----------------------------------------------------------
                case 30: {
                    int jump  = argsInt[frame.pc++];
                    int init  = this.stack.getExtra(frameBase + A);
                    int step2 = this.stack.getExtra(frameBase + A + 2);
                    // Pre-subtracting the step lets the first FORLOOP add it back and produce init
                    // itself. Example: init 1.0 and step 1.0 store 0.0.
                    this.stack.setSlot(frameBase + A, 2, init - step2);
                    frame.pc += jump - 131071;
                    break;
                }

                // ----------------------------------------------------------
                // OP 31: TFORLOOP
                // ----------------------------------------------------------
                case 31: {
                    short C = argsC[frame.pc++];
                    // Six slots from A: iterator function, state and control, then their copies
                    // for the call.
                    this.setTop(frameBase + A + 6);
                    // Copy func, state, control to temp positions
                    this.stack.copySlots(frameBase + A, frameBase + A + 3, 3);
                    // The copy at A + 3 is three below top, where callTop takes its callee; the
                    // results come back starting at A + 3.
                    this.callTop(2);
                    frame.resetFrom(A + 3 + C);
                    frame.resetSize();
                    Object first = this.stack.getObject(frameBase + A + 3);
                    // A non-nil first result becomes the new control value and the next word runs;
                    // nil skips that word.
                    if (first != null) {
                        this.stack.setObject(frameBase + A + 2, first);
                    } else {
                        frame.pc++;
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 32: SETLIST
                // ----------------------------------------------------------
                case 32: {
                    short B = argsB[frame.pc];
                    short C = argsC[frame.pc++];
                    // B values from A + 1 go into the table at A; C is the block number.
                    int  count2 = B;
                    int  block = C;

                    if (count2 == 0) {
                        // B = 0 takes every slot from A + 1 up to top.
                        count2 = this.top - frame.offset - A - 1;
                    }
                    if (block == 0) {
                        // The block index is the next word, packed again from its fields; skip it
                        block = (argsB[frame.pc] << 23) | ((argsC[frame.pc] << 14)
                                | (argsA[frame.pc] << 6)) | opcodes[frame.pc];
                        // That extra word holds the block number, so pc moves past it.
                        frame.pc++;
                    }

                    // Blocks are 50 entries apart and keys start at 1. Example: block 2 puts its
                    // first value at index 51.
                    int endIdx = (block - 1) * 50;
                    Context ctx2 = (Context) this.stack.getObject(frameBase + A);

                    for (int i4 = 1; i4 <= count2; i4++) {
                        // Keys go in as fixed point, so index 51 becomes 51 << 12.
                        ctx2.putSparse((endIdx + i4) << 12, this.stack.getObject(frameBase + A + i4), true);
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 33: CLOSE
                // ----------------------------------------------------------
                case 33: {
                    frame.closeSlots(A);
                    frame.pc++;
                    break;
                }

                // ----------------------------------------------------------
                // OP 34: CLOSURE
                // ----------------------------------------------------------
                case 34: {
                    int protoIdx    = argsInt[frame.pc++];
                    Decoder definition = frame.source.definition;
                    Decoder subLi   = definition.prototypes[protoIdx];
                    // The new closure shares the enclosing closure's scope, so GETENV and PUTENV
                    // in both see the same names.
                    Function newClo = new Function(subLi, frame.source.scope);
                    this.stack.setObject(frameBase + A, newClo);

                    // One pseudo-instruction word per upvalue follows CLOSURE and is consumed
                    // here: opcode 6 captures register B of this frame, opcode 35 shares upvalue B
                    // of the enclosing closure.
                    for (int uv = 0; uv < subLi.upvalueCount; uv++) {
                        byte  pseudoOp = opcodes[frame.pc];
                        short uvB      = argsB[frame.pc];
                        frame.pc++;

                        // Any other opcode in those words leaves the entry unset.
                        switch (pseudoOp) {
                            case 6: // POINTER: local variable capture
                                newClo.locals[uv] = frame.getSlot(uvB);
                                break;
                            case 35: { // GETUPVAL
                                newClo.locals[uv] = closure.locals[uvB];
                                break;
                            }
                        }
                    }
                    break;
                }

                // ----------------------------------------------------------
                // OP 35: GETUPVAL
                // ----------------------------------------------------------
                case 35: {
                    short B  = argsB[frame.pc++];
                    // Reads through the Slot, whether it still refers to the stack or has been
                    // closed.
                    Slot uv = closure.locals[B];
                    this.stack.setObject(frameBase + A, uv.get());
                    break;
                }

                // ----------------------------------------------------------
                // OP 36: SETUPVAL
                // ----------------------------------------------------------
                case 36: {
                    short B  = argsB[frame.pc++];
                    Slot uv = closure.locals[B];
                    // Writes through the shared Slot, so every closure holding it sees the new
                    // value.
                    uv.set(this.stack.getObject(frameBase + A));
                    break;
                }

                // ----------------------------------------------------------
                // OP 37: NEWTABLE
                // ----------------------------------------------------------
                case 37: {
                    short B = argsB[frame.pc++];
                    // B is a compact size code; decodeFloat expands it, and the result is the
                    // Context's fourth constructor argument.
                    int dim = decodeFloat(B);
                    this.stack.setObject(frameBase + A, new Context(3, 0, 0, dim));
                    break;
                }

                // ----------------------------------------------------------
                // OP 38: FREESTACK
                // ----------------------------------------------------------
                case 38: {
                    short B = argsB[frame.pc++];
                    // Passes B - 1, the same minus-one form CALL and RETURN apply to their B
                    // operand.
                    frame.setupArgs(A, B - 1);
                    break;
                }

                default:
                    break;
            }
        }
    }

    // =========================================================================
    // callBuiltin: dispatch to built-in engine methods
    // =========================================================================
    private int callBuiltin(int builtinCode, Cursor frame, int argStart) {
        // Builtins act on this runner's sprite or, without one, the first sprite; builtins taking
        // a table argument switch to the sprite named by its entry at key 308. Each reads its
        // arguments from frame.offset + argStart onward, pushes results at top and returns how
        // many it pushed.
        Sprite s = (this.sprite != null) ? this.sprite : Sprite.sprites[0];

        switch (builtinCode) {

            case 101: { // new table bound to the string scope
                Context tbl = new Context(3, 8, 0x12c, 0);
				tbl.overflow = Globals.stringScope;
				// Only the first table made here becomes Globals.nullScope; later ones leave it
				// unchanged.
				if (Globals.nullScope == null){
					Globals.nullScope = tbl;
				}
                this.stack.setObject(this.top++, tbl);
                return 1;
            }

            case 103: { // yield
                // Status 1 makes execute return after this CALL; nothing is pushed.
                frame.runner.status = 1; // yield
                return 0;
            }

            case 0xce: { // place a sprite at cell coordinates
                short anchorX;
                short anchorY;
                int anchor;
                // A table as first argument selects the sprite and shifts the other arguments up
                // by one.
                if (this.stack.getType(frame.offset + argStart) == 0) {
                    s = Sprite.sprites[((Ref) ((Context) this.stack.getObject(frame.offset + argStart)).get(308)).extra];
                    // Fixed-point cells become pixels. Example: 2.5 cells (10240) with a tile
                    // width of 16 gives 10240 * 16 >> 12 = 40.
                    anchorX = fixedMulShort(this.stack.getExtra(frame.offset + argStart + 1), TileMap2.tileWidth);
                    anchorY = fixedMulShort(this.stack.getExtra(frame.offset + argStart + 2), TileMap2.tileHeight);
                    anchor  = this.stack.getExtra(frame.offset + argStart + 3) >> 12;
                } else {
                    anchorX = fixedMulShort(this.stack.getExtra(frame.offset + argStart), TileMap2.tileWidth);
                    anchorY = fixedMulShort(this.stack.getExtra(frame.offset + argStart + 1), TileMap2.tileHeight);
                    anchor  = this.stack.getExtra(frame.offset + argStart + 2) >> 12;
                }
                // Only the low 8 bits of the anchor's integer part are passed.
                s.setAnchor(anchorX, anchorY, anchor & 0xff);
                // Stores the position back as fixed-point cells so scrollX agrees with posX.
                // Example: posX 40 with tile width 16 gives 2.5 cells (10240).
                s.scrollX = fixedDiv(s.posX, TileMap2.tileWidth);
                s.scrollY = fixedDiv(s.posY, TileMap2.tileHeight);
                return 0;
            }

            case 0xD2: { // move a sprite by cell offsets
                {
                    short oldX = s.posX;
                    short oldY = s.posY;
                    if (this.stack.getType(frame.offset + argStart) == 0) {
                        Context tbl = (Context) this.stack.getObject(frame.offset + argStart);
                        s = Sprite.sprites[((Ref) tbl.get(308)).extra];
                        oldX = s.posX;
                        oldY = s.posY;
                        // Offsets are added in fixed-point cells; posX and posY are then
                        // recomputed from them.
                        s.scrollX += this.stack.getExtra(frame.offset + argStart + 1);
                        s.scrollY += this.stack.getExtra(frame.offset + argStart + 2);
                    } else {
                        s.scrollX += this.stack.getExtra(frame.offset + argStart);
                        s.scrollY += this.stack.getExtra(frame.offset + argStart + 1);
                    }
                    s.posX = fixedMulShort(s.scrollX, TileMap2.tileWidth);
                    s.posY = fixedMulShort(s.scrollY, TileMap2.tileHeight);
                    // The pixel change moves all four edges by the same amount. Example: posX
                    // going from 40 to 56 gives dx = -16, so left and right each grow by 16.
                    int dx = oldX - s.posX;
                    int dy = oldY - s.posY;
                    s.left   -= dx;
                    s.right  -= dx;
                    s.top    -= dy;
                    s.bottom -= dy;
                }
                return 0;
            }

            case 0x1AE: { // abs
                // Absolute value of the fixed-point extra, pushed as one result of type 2.
                this.stack.setSlot(this.top++, 2, Math.abs(this.stack.getExtra(frame.offset + argStart)));
                return 1;
            }

            case 0x1F5: { // set image, level or bitmap name
                {
                                // The second argument's integer part selects which name is set;
                                // other values set nothing.
                                switch ((this.stack.getExtra(frame.offset + argStart + 1)) >> 12) {
                        case 0:
                            Sprite.imageName = (String) this.stack.getObject(frame.offset + argStart);
                            Sprite.dirty = true;
                            break;
                        case 1:
                            Sprite.levelName = (String) this.stack.getObject(frame.offset + argStart);
                            Sprite.dirty = true;
                            break;
                        case 2:
                            Sprite.bitmapName = (String) this.stack.getObject(frame.offset + argStart);
                            // "*" turns the colour table off and clears the name instead of
                            // storing it.
                            if (Sprite.bitmapName.equals("*")) {
                                Sprite.colorTableEnabled = false;
                                Sprite.bitmapName = null;
                            } else {
                                Sprite.colorTableEnabled = true;
                                Sprite.dirty = true;
                            }
                            break;
                    }
                }
                return 0;
            }

            case 0x1F6: { // set level script or tile name
                {
                                // Integer part 1 sets the level script and 2 the tile name; other
                                // values set nothing.
                                switch ((this.stack.getExtra(frame.offset + argStart + 1)) >> 12) {
                        case 1:
                            Sprite.levelScript = (String) this.stack.getObject(frame.offset + argStart);
                            break;
                        case 2:
                            Sprite.tileName = (String) this.stack.getObject(frame.offset + argStart);
                            break;
                    }
                }
                return 0;
            }

            case 0x1F7: { // set script name
                Sprite.scriptName = (String) this.stack.getObject(frame.offset + argStart);
                return 0;
            }

            case 0x1F8: { // read bits, then end the script
                // Status 2 ends the script: execute returns after this CALL and later resume()
                // calls return false.
                Sprite.loadLevel((this.stack.getExtra(frame.offset + argStart)) >> 12);
                frame.runner.status = 2;
                return 0;
            }

            case 0x259: { // set position
                // No arguments: the target is the sprite's current pixel position.
                if (this.top - frame.offset - argStart == 0) {
                    Sprite.setScrollTarget(s.posX, s.posY);
                } else {
                    Sprite.setScrollTarget(
                        fixedMulShort(this.stack.getExtra(frame.offset + argStart), TileMap2.tileWidth),
                        fixedMulShort(this.stack.getExtra(frame.offset + argStart + 1), TileMap2.tileHeight)
                    );
                }
                return 0;
            }

            case 0x25e: { // view size
                // Pushes width and height as fixed point, two results.
                this.stack.setSlot(this.top++, 2, TileMap2.viewWidth << 12);
                this.stack.setSlot(this.top++, 2, TileMap2.viewHeight << 12);
                return 2;
            }

            case 0x26e: { // backdrop mode
                Sprite.viewMode = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                return 0;
            }

            case 0x26f: { // draw frame 13
                {
                    // extract and rescale coords, then draw
                    short rx = fixedMulShort(this.stack.getExtra(frame.offset + argStart), TileMap2.tileWidth);
                    short ry = fixedMulShort(this.stack.getExtra(frame.offset + argStart + 1), TileMap2.tileHeight);
                    // Width and height are taken as integer parts, not scaled by tile size.
                    int   rw = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                    int   rh = (this.stack.getExtra(frame.offset + argStart + 3)) >> 12;
                    s.drawFrame((short)13, rx, ry, (short)rw, (short)rh);
                }
                return 0;
            }

            case 0x2BD: { // palette colour
                // Integer parts of the three arguments.
                TileMap2.paletteR = (short)(this.stack.getExtra(frame.offset + argStart) >> 12);
                TileMap2.paletteG = (short)(this.stack.getExtra(frame.offset + argStart + 1) >> 12);
                TileMap2.paletteB = (short)(this.stack.getExtra(frame.offset + argStart + 2) >> 12);
                return 0;
            }

            case 0x2BE: { // draw frame 15 at the given size
                {
                    // a non-zero size never rounds down to 0
                    int wCells = (this.stack.getExtra(frame.offset + argStart));
                    int hCells = (this.stack.getExtra(frame.offset + argStart + 1));
                    short dstX = fixedMulShort(wCells, TileMap2.tileWidth);
                    short dstY = fixedMulShort(hCells, TileMap2.tileHeight);
                    // Example: 20 (under 0.005 cells) times tile width 16 is 320 >> 12 = 0, raised
                    // to 1.
                    if (dstX == 0 && wCells > 0) dstX = 1;
                    if (dstY == 0 && hCells > 0) dstY = 1;
                    s.drawFrame((short)15, dstX, dstY, (short)0, (short)0);
                }
                return 0;
            }

            case 0x2BF: { // draw frame 6 or 7 when the size is positive
                {
                    int wCells = (this.stack.getExtra(frame.offset + argStart));
                    int hCells = (this.stack.getExtra(frame.offset + argStart + 1));
                    short dstX = fixedMulShort(wCells, TileMap2.tileWidth);
                    short dstY = fixedMulShort(hCells, TileMap2.tileHeight);
                    if (dstX == 0 && wCells > 0) dstX = 1;
                    if (dstY == 0 && hCells > 0) dstY = 1;
                    int colorA = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                    int colorB = (this.stack.getExtra(frame.offset + argStart + 3)) >> 12;
                    int tileId = 6;
                    // A non-zero fifth argument picks frame 7 instead of 6.
                    if (this.stack.getExtra(frame.offset + argStart + 4) != 0) tileId = 7;
                    // Nothing is drawn unless both sizes are positive.
                    if (dstY > 0 && dstX > 0) {
                        s.drawFrame((short) tileId, dstX, dstY, (short)colorA, (short)colorB);
                    }
                }
                return 0;
            }

            case 0x2C7: { // palette values
                // With exactly two arguments, the first value sets three fields at once, as does
                // the second, and both go to writePaletteShort.
                if (this.top - frame.offset - argStart == 2) {
                    short w = (short)((this.stack.getExtra(frame.offset + argStart)) >> 12);
                    s.baseHeight = w;
                    s.maxWidth  = w;
                    s.maxHeight = w;
                    short h = (short)((this.stack.getExtra(frame.offset + argStart + 1)) >> 12);
                    s.baseY  = h;
                    s.originX = h;
                    s.originY = h;
                    TileMap2.writePaletteShort(s.maxWidth, s.originX);
                } else {
                    // Otherwise the first argument picks one pair of fields; values other than 0,
                    // 1 and 2 set none but still reach writePaletteIndexed.
                    int colorType = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int val1      = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    int val2      = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                    switch (colorType) {
                        case 0: s.maxWidth  = (short)val1; s.originX = (short)val2; break;
                        case 1: s.maxHeight = (short)val1; s.originY = (short)val2; break;
                        case 2: s.baseHeight = (short)val1; s.baseY  = (short)val2; break;
                    }
                    TileMap2.writePaletteIndexed(val1, val2, colorType);
                }
                return 0;
            }

            case 0x2C8: { // draw-sprite
                // One argument moves the sprite through updatePosition and draws it there.
                if (this.top - frame.offset - argStart == 1) {
                    s.updatePosition((short)((this.stack.getExtra(frame.offset + argStart)) >> 12));
                    s.draw();
                } else {
                    short saveX = s.posX;
                    short saveY = s.posY;
                    short tileX = (short)((this.stack.getExtra(frame.offset + argStart)) >> 12);
                    short tileY = (short)((this.stack.getExtra(frame.offset + argStart + 1)) >> 12);
                    short state = (short)((this.stack.getExtra(frame.offset + argStart + 2)) >> 12);
                    s.placeSprite(tileX, tileY, state);
                    s.draw();
                    // Only posX and posY are restored after the draw; anything else placeSprite
                    // changed remains.
                    s.posX = saveX;
                    s.posY = saveY;
                }
                return 0;
            }

            case 0x2CA: { // animation
                {
                    int animStart  = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int animLength = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    // Five arguments give a full animation draw; any other count steps the
                    // sprite's own frame counter.
                    if (this.top - frame.offset - argStart == 5) {
                        // Full animated sprite draw
                        int fps  = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                        int loop = (this.stack.getExtra(frame.offset + argStart + 3)) >> 12;
                        int scale = (this.stack.getExtra(frame.offset + argStart + 4)) >> 12;
                        s.drawAnimation((short)animStart, (short)animLength, (short)fps, loop, scale);
                    } else {
                        // Advance animation frame
                        if (s.animationFrame >= animStart) s.animationFrame = 0;
                        // animationFrame wraps to 0 once it reaches animStart, and animLength is
                        // added to it. Example: animStart 4, animLength 10 draw 10, 11, 12, 13,
                        // then 10 again.
                        s.updatePosition((short)(s.animationFrame + animLength));
                        s.draw();
                        s.animationFrame++;
                    }
                }
                return 0;
            }

            case 0x2CF: { // draw with anchor
                {
                    int tileIndex = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    // The tile index argument is used minus 2.
                    tileIndex -= 2;
                    int cellX = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    int cellY = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                    s.drawWithAnchor(3, cellX, cellY, tileIndex, -32768);
                }
                return 0;
            }

            case 0x2D5: { // set-font-number
                TileMap2.currentFont = (byte)(this.stack.getExtra(frame.offset + argStart) >> 12);
                return 0;
            }

            case 0x2D8: { // set-font-spacing
                {
                    int fontIdx  = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int spacing = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    // Out-of-range or missing fonts are ignored.
                    if (fontIdx >= 0 && fontIdx < TileMap2.fonts.length
                            && TileMap2.fonts[fontIdx] != null) {
                        TileMap2.fonts[fontIdx].setSpacing(spacing);
                        // Cached strings are cleared once a font's spacing has changed.
                        TileMap2.clearStringCache();
                    }
                }
                return 0;
            }

            case 0x321: { // invalidate a cached string width
                int fontId = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                // The font id, minus 2, indexes stringWidths.
                TileMap2.stringWidths[fontId - 2] = -1;
                return 0;
            }

            case 0x326: { // replace-string-character
                {
                    int strIdx = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    strIdx -= 2;
                    // stringOffsets[i] marks where string i starts and stringOffsets[i + 1] where
                    // the next begins, bounding the zero write below.
                    int byteStart = TileMap2.stringOffsets[strIdx];
                    // Writes '|' into the first byte, then 0 into the second when the string has
                    // one.
                    TileMap2.stringBytes[byteStart] = (byte) '|';
                    byteStart++;
                    if (byteStart < TileMap2.stringOffsets[strIdx + 1]) {
                        TileMap2.stringBytes[byteStart] = 0;
                    }
                    // The string changed, so its cached width is marked with -1.
                    TileMap2.stringWidths[strIdx] = -1;
                }
                return 0;
            }

            case 0x333: { // wrap text, returns the width
                {
                    int strIdx2  = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int fontId2  = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    // Font id and shrink value are passed minus 2, and the width limit is
                    // converted from cells to pixels.
                    fontId2 -= 2;
                    int shrinkPct = (this.stack.getExtra(frame.offset + argStart + 2)) >> 12;
                    shrinkPct -= 2;
                    short maxWidth = fixedMulShort(this.stack.getExtra(frame.offset + argStart + 3), TileMap2.tileWidth);
                    int textWidth  = TileMap2.wrapText(strIdx2, fontId2, shrinkPct, maxWidth);
                    // The width is returned as fixed point.
                    this.stack.setSlot(this.top++, 2, textWidth << 12);
                }
                return 1;
            }

            case 0x338: { // load string table
                {
                    String ftFilename = (String) this.stack.getObject(frame.offset + argStart);
                    // The filename is also kept in Sprite.dataFileName.
                    TileMap2.loadStringTable(Sprite.dataFileName = ftFilename);
                }
                return 0;
            }

            case 0x385: { // get-save-game-value
                {
                    int slot = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    // Each value takes two bytes, so slot n starts at byte 2n.
                    slot <<= 1;
                    byte lo = Sprite.saveData[slot];
                    int  hi = Sprite.saveData[slot + 1];
                    // Little-endian 16-bit value: the low byte is masked to 0..255, the high byte
                    // keeps its sign, and + binds before << so the sum is scaled. Example: bytes
                    // 0x34, 0x12 give 0x1234 = 4660, pushed as 4660 << 12.
                    this.stack.setSlot(this.top++, 2, (lo & 0xff) + (hi << 8) << 12);
                }
                return 1;
            }

            case 0x387: { // save-game
                {
                    // Pushes 1.0 when the save succeeds, otherwise 0.
                    boolean saved = Sprite.saveRecord("");
                    this.stack.setSlot(this.top++, 2, saved ? 1 << 12 : 0);
                }
                return 1;
            }

            case 0x388: { // load-game
                {
                    // Pushes 1.0 when the load succeeds, otherwise 0.
                    boolean loaded = Sprite.loadRecord("");
                    this.stack.setSlot(this.top++, 2, loaded ? 1 << 12 : 0);
                }
                return 1;
            }

            case 0x391: { // set-save-game-value
                {
                    // Value comes first, then slot; only the low 16 bits of the integer part are
                    // stored, low byte first, matching the read in 0x385.
                    int val = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int slot2 = (this.stack.getExtra(frame.offset + argStart + 1)) >> 12;
                    slot2 <<= 1;
                    Sprite.saveData[slot2++] = (byte) val;
                    Sprite.saveData[slot2]   = (byte)(val >> 8);
                }
                return 0;
            }

            case 0x3E9: { // key released check
                {
                    int key = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    // A negative key asks the opposite question and leaves the flag alone: true
                    // when the flag is 0 or later than tickCount.
                    if (key < 0) {
                        key = -key;
                        if (MainCanvas.keyReleasedFlags[key] == 0
                                || MainCanvas.keyReleasedFlags[key] > MainCanvas.tickCount) {
                            this.stack.setSlot(this.top++, 1, 1 << 12);
                        } else {
                            this.stack.setSlot(this.top++, 1, 0);
                        }
                    } else {
                        // A positive key reports whether the flag is set and then clears it, so
                        // the next check gives false until the flag is set again.
                        if (MainCanvas.keyReleasedFlags[key] != 0) {
                            this.stack.setSlot(this.top++, 1, 1 << 12);
                        } else {
                            this.stack.setSlot(this.top++, 1, 0);
                        }
                        MainCanvas.keyReleasedFlags[key] = 0;
                    }
                }
                return 1;
            }

            case 0x3EA: { // is-key-pressed?
                {
                    int key = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    int expected = 1;
                    // A negative key checks for flag value 0 rather than 1.
                    if (key < 0) { expected = 0; key = -key; }
                    if (MainCanvas.keyPressedFlags[key] == expected) {
                        this.stack.setSlot(this.top++, 1, 1 << 12);
                    } else {
                        this.stack.setSlot(this.top++, 1, 0);
                    }
                }
                return 1;
            }

            case 0x3EB: { // clear-keys
                MainCanvas.clearKeys(false);
                return 0;
            }

            case 0x3EE: { // key held check
                {
                    int key = (this.stack.getExtra(frame.offset + argStart)) >> 12;
                    // Negative key: true when the held flag is 0, flag untouched. Positive key:
                    // true when set, and the flag is cleared after reading.
                    if (key < 0) {
                        key = -key;
                        if (MainCanvas.keyHeldFlags[key] == 0) {
                            this.stack.setSlot(this.top++, 1, 1 << 12);
                        } else {
                            this.stack.setSlot(this.top++, 1, 0);
                        }
                    } else {
                        if (MainCanvas.keyHeldFlags[key] != 0) {
                            this.stack.setSlot(this.top++, 1, 1 << 12);
                        } else {
                            this.stack.setSlot(this.top++, 1, 0);
                        }
                        MainCanvas.keyHeldFlags[key] = 0;
                    }
                }
                return 1;
            }

            case 0x4B1: { // end-game
                // Unlike 0x1F8 this only yields with status 1, so resume() still returns true.
                CGame.running = false;
                frame.runner.status = 1; // yield
                return 0;
            }

            default:
                // Unknown codes are reported; if Globals.fail returns, no results are pushed.
                Globals.fail("Undefined function call" + builtinCode);
                break;
        }
        return 0;
    }

    // =========================================================================
    // Helper methods
    // =========================================================================

    private static String constantToString(Decoder li, Object pts) {
        // A string is returned as it is. Otherwise a linear search maps a Ref's extra to its
        // name. A miss reports through Globals.fail and returns null.
        if (pts instanceof String)
            return (String) pts;
        // constantIds and constantNames are parallel arrays: the name at index i belongs to the id
        // at index i.
        int count = li.constantIds.length;
        int val   = ((Ref) pts).extra;
        for (int i = 0; i < count; i++) {
            if (li.constantIds[i] == val) {
                return li.constantNames[i];
            }
        }
        Globals.fail("Tried to convert int to string" + val);
        return null;
    }

    /**
     * Resolves an operand as the table and arithmetic cases do: below 256 it is a register of this
     * frame, at or above it the constant operand - 256, with type 3 constants turned into their
     * name string. Example: operand 258 reads constant 2.
     */
    private final Object readOperand(Cursor frame, int operand, Decoder proto) {
        int constIdx;
        if ((constIdx = operand - 256) < 0) {
            return this.stack.getObject(frame.offset + operand);
        }
        return (proto.constants.types[constIdx] == 3)
                ? constantToString(proto, proto.constants.getObject(constIdx))
                : proto.constants.getObject(constIdx);
    }

    // Decode the compact size encoding used in OP 37 (NEWTABLE)
    private static int decodeFloat(int code) {
        // Bits 3..7 hold an exponent and bits 0..2 a mantissa with an implied bit worth 8.
        // Example: 19 has exponent 2 and mantissa 3, giving 11 << 1 = 22; a code whose exponent
        // field is 0, such as 5, is returned as it is.
        int exp = (code >> 3) & 31;
        if (exp == 0) return code;
        return ((code & 7) + 8) << (exp - 1);
    }

    // Fixed-point multiply: result = (a * b) >> 12  (12-bit fraction)
    private static int fixedMul(int a, int b) {
        // The long product keeps the high bits before shifting. Example: 100.0 * 100.0 is 409600 *
        // 409600, beyond int range, and yields 40960000, which is 10000.0.
        return (int)((long) a * b >> 12);
    }

    // Fixed-point divide: result = (a << 12) / b
    private static int fixedDiv(int a, int b) {
        // Shifting in a long keeps the high bits, and the division truncates toward zero. Example:
        // 3.0 / 2.0 is (12288 << 12) / 8192 = 6144, which is 1.5.
        return (int)(((long) a << 12) / b);
    }

    // Floor to integer part: mask off the fractional 12 bits
    private static int floorFixed(int a) {
        // The arithmetic shift rounds toward negative infinity: -3.5 (-14336) becomes -4.0
        // (-16384).
        return (a >> 12) << 12;
    }

    // Fixed-point multiply returning a short
    private static short fixedMulShort(int a, int b) {
        // The product is cut to 16 bits, so pixel results outside -32768..32767 wrap around.
        return (short)((long) a * b >> 12);
    }
}
