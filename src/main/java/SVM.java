import java.io.PrintStream;
import java.util.Scanner;

public class SVM {

    // Instruction codes.
    public static final byte LOADG = 0, STOREG = 1, LOADL = 2, STOREL = 3,
            LOADC = 4;
    public static final byte ADD = 6, SUB = 7, MUL = 8, DIV = 9, CMPEQ = 10,
            CMPLT = 12, CMPGT = 13, INV = 14, INC = 15;
    public static final byte HALT = 16, JUMP = 17, JUMPF = 18, JUMPT = 19,
            CALL = 20, RETURN = 21, COPYARG = 22;
    // Mnemonics for the instruction names to be output in low level report
    private static final String mnemonic[] = { "LOADG   ", "STOREG  ",
            "LOADL   ", "STOREL  ", "LOADC   ", "???     ", "ADD     ",
            "SUB     ", "MUL     ", "DIV     ", "CMPEQ   ", "???     ",
            "CMPLT   ", "CMPGT   ", "INV     ", "INC     ", "HALT    ",
            "JUMP    ", "JUMPF   ", "JUMPT   ", "CALL    ", "RETURN  ",
            "COPYARG " };
    // Byte lengths of instructions (on entry the program counter points at the
    // code of the instruction)
    private static final int bytes[] = { 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 3, 3, 3, 3, 2, 2 };
    // Status of the interpreter:
    public static final byte RUNNING = 0;
    public static final byte HALTED = 1;
    public static final byte FAILED = 2;
    // Call addresses of the built-in I/O procedures;
    // IOBASE is the first of the two addresses for reading and writing
    public static final int READOFFSET = 32766, WRITEOFFSET = 32767,
            IOBASE = READOFFSET;

    protected byte code[] = new byte[0x8000]; // The code (its size is always 32KB)
    protected int cl;      // The current limit in the code
    protected int pc;      // The program counter
    protected int data[];  // The run-time stack
    protected int sp;      //  Stack pointer
    protected int fp;      // Frame pointer
    protected byte status; //  RUNNING, HALTED, FAILED

    private static Scanner in = new Scanner(System.in);    // processing standard input and
    private static PrintStream out = System.out; // output

    // Interpret the instructions in the code array, with or without
    // (depending on verbose) tracing the instructions. The code may end
    // in a HALT instruction, or failure. All output goes to the
    // PrintStream out.
    public void interpret(boolean verbose) {
        // Each run starts with a fresh stack and registers; only the code array is kept.
        data = new int[0x8000];
        pc = 0;
        sp = 0;
        fp = 0;
        status = RUNNING;
        do {
            if (verbose) {
                out.println(showInstruction(pc)); // tracing
            }
            byte opc = code[pc++];
            switch (opc) {
            case LOADG: {
                // The high operand byte is sign-extended and the low byte masked, so 0x01, 0xF4
                // gives 500 and a high byte of 0x80 or more gives a negative value.
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                data[sp++] = data[ad];
                break;
            }
            case STOREG: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                data[ad] = data[--sp];
                break;
            }
            case LOADL: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                data[sp++] = data[fp + ad];
                break;
            }
            case STOREL: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                data[fp + ad] = data[--sp];
                break;
            }
            case LOADC: {
                int ci = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                data[sp++] = ci;
                break;
            }
            case ADD: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = s1 + s2;
                break;
            }
            case SUB: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = s1 - s2;
                break;
            }
            case MUL: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = s1 * s2;
                break;
            }
            case DIV: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                // Integer division truncates toward zero; a zero divisor throws
                // ArithmeticException out of interpret rather than setting FAILED.
                data[sp++] = s1 / s2;
                break;
            }
            case CMPEQ: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = (s1 == s2) ? 1 : 0;
                break;
            }
            case CMPLT: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = (s1 < s2) ? 1 : 0;
                break;
            }
            case CMPGT: {
                int s2 = data[--sp];
                int s1 = data[--sp];
                data[sp++] = (s1 > s2) ? 1 : 0;
                break;
            }
            case INV: {
                int s = data[--sp];
                data[sp++] = (s == 0) ? 1 : 0;
                break;
            }
            case INC: {
                int s = data[--sp];
                data[sp++] = (s + 1);
                break;
            }
            case HALT: {
                status = HALTED;
                break;
            }
            case JUMP: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                pc = ad;
                break;
            }
            case JUMPF: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                // The condition is popped whether or not the jump is taken.
                if (data[--sp] == 0)
                    pc = ad;
                break;
            }
            case JUMPT: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                if (data[--sp] != 0)
                    pc = ad;
                break;
            }
            case CALL: {
                int ad = (code[pc++] << 8) | (code[pc++] & 0x00ff);
                // The top two addresses of the 32KB code space are reserved for built-in reading
                // and writing.
                if (ad >= IOBASE) {
                    callIO(ad);
                } else {
                    data[sp++] = fp;
                    // pc already points past the two operand bytes, so RETURN resumes at the next
                    // instruction.
                    data[sp++] = pc;
                    // The frame base points at the saved frame pointer, with the return address at
                    // fp + 1, so locals addressed by LOADL/STOREL start at offset 2. Example: sp =
                    // 10 gives data[10] = old fp, data[11] = return pc, fp = 10, sp = 12.
                    fp = sp - 2;
                    pc = ad;
                }
                break;
            }
            case RETURN: {
                byte m = code[pc++];
                // The saved frame pointer and return address are read before the loop, which
                // copies the m results down over them starting at fp.
                int fpt = data[fp];
                int rat = data[fp + 1];
                for (int i = 0; i < m; i++)
                    data[fp + i] = data[sp - m + i];
                // The caller's stack now ends with the m results where the frame began.
                sp = fp + m;
                fp = fpt;
                pc = rat;
                break;
            }
            case COPYARG: {
                byte m = code[pc++];
                // The link words are saved first because the shifting loop overwrites them; sp is
                // left unchanged.
                int fpt = data[fp];
                int rat = data[fp + 1];
                for (int i = 0; i < m; i++)
                    data[fp - i + 1] = data[fp - i - 1];
                fp = fp - m;
                data[fp] = fpt;
                data[fp + 1] = rat;
                break;
            }
            default: {
                out.println("Illegal instruction" + opc);
                status = FAILED;
                break;
            }
            }
            if (verbose) {
                out.print(showStack()); // the stack the instruction leaves
            }
        } while (status == RUNNING);
    }

    // Execute a built-in I/O procedure instruction.
    private void callIO(int ad) {
        switch (ad) {
        case (READOFFSET): {
            out.print("? ");
            int s = in.nextInt();
            data[sp++] = s;
            break;
        }
        case (WRITEOFFSET): {
            int s = data[--sp];
            out.println(s);
            break;
        }
        }
    }

    // Generate a string representation of the code in *this.
    public String showCode() {
        int pc = 0;
        String s = "";
        while (pc < cl) {
            s = s + showInstruction(pc) + "\n";
            // Advance by the byte length of the instruction at pc (one for a byte
            // that is no instruction):
            pc = pc + (code[pc] < 0 || code[pc] >= bytes.length ? 1 : bytes[code[pc]]);
        }
        return s;
    }

    // Generate a string representation of the instruction at *pc.
    private String showInstruction(int pc) {
        byte opc = code[pc++];
        // A byte that is no instruction shows as ???, like the unused codes
        if (opc < 0 || opc >= bytes.length) {
            return String.format("%6d: ???     ", pc - 1);
        }
        String s = String.format("%6d: %s", pc - 1, mnemonic[opc]);
        switch (bytes[opc]) {
        case 2:
            s = s + code[pc++];
            break;
        case 3:
            s = s + ((code[pc++] << 8) | (code[pc++] & 0x00ff));
            break;
        }
        return s;
    }

    // Generate a string representation of the values in the run-time stack.
    private String showStack() {
        String s = "";
        int fp = this.fp;
        for (int i = sp - 1; i >= 0; i--) {
            s = s + String.format("%6d: %6d\n", i, data[i]);
            if (i == fp) {
                s = s + "        ------\n";
                // Follows the chain of saved frame pointers so a separator marks every frame base.
                fp = data[i];
            }
        }
        return s;
    }

    // Methods for the generation of code (in the code generation phase of the
    // compiler).
    // Emit a one-byte instruction and increase cl:
    public void emit1(byte op) {
        code[cl++] = op;
    }

    // Emit a two-byte instruction and increase cl:
    public void emit11(byte op, int a1) {
        code[cl++] = op;
        code[cl++] = (byte) a1;
    }

    // Emit a three-byte instruction and increase cl:
    public void emit12(byte op, int a1) {
        code[cl++] = op;
        code[cl++] = (byte) (a1 >> 8);
        code[cl++] = (byte) (a1 & 0x00ff);
    }

    // Patch address a2 for a 3-byte instruction at address a1:
    public void patch12(int a1, int a2) {
        code[a1 + 1] = (byte) (a2 >> 8);
        code[a1 + 2] = (byte) (a2 & 0x00ff);
    }

    // Return the current location counter cl:
    public int currentOffset() {
        return cl;
    }

}
