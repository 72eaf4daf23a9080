/*
 * Each test builds a small program through the emit methods, runs it and checks what it printed,
 * its listing, or the fields data, sp and status left afterwards. Before each run, SVM's static in
 * and out fields are replaced by reflection. Standard input then comes from a string, and printed
 * output is collected in memory. Because the fields are static, the replacement persists until the
 * next run sets them again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

public class SVMTest {

    // Run the code with the given standard input and return what it printed.
    private static String run(SVM svm, String input, boolean verbose) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        setStatic("in", new Scanner(input));
        setStatic("out", new PrintStream(printed, true));
        svm.interpret(verbose);
        return printed.toString();
    }

    /**
     * getDeclaredField also finds private fields, and setAccessible permits writing them; the null
     * receiver works only because the fields are static.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = SVM.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // Evaluate a op b and return the value left on top of the stack.
    private static int eval(int a, byte op, int b) throws Exception {
        SVM svm = new SVM();
        svm.emit12(SVM.LOADC, a);
        svm.emit12(SVM.LOADC, b);
        svm.emit1(op);
        svm.emit1(SVM.HALT);
        run(svm, "", false);
        // sp points one past the top, so the result is data[sp - 1]; for -7 ADD 3 that holds -4.
        return svm.data[svm.sp - 1];
    }

    // A procedure of two arguments, sub(a, b) = a - b, called with 10 and 3;
    // the result goes to the global at address 0.
    private static SVM callProcedure() {
        SVM svm = new SVM();
        svm.emit12(SVM.LOADC, 0); // room for the global
        svm.emit12(SVM.LOADC, 10);
        svm.emit12(SVM.LOADC, 3);
        // 16 is sub's address: the main part is five 3-byte instructions and a 1-byte HALT, with
        // HALT at 15.
        svm.emit12(SVM.CALL, 16);
        svm.emit12(SVM.STOREG, 0);
        svm.emit1(SVM.HALT);
        // sub, at address 16
        svm.emit11(SVM.COPYARG, 2);
        svm.emit12(SVM.LOADL, 2);
        svm.emit12(SVM.LOADL, 3);
        svm.emit1(SVM.SUB);
        // The difference is stored into local a and then reloaded, so it is what RETURN hands
        // back.
        svm.emit12(SVM.STOREL, 2);
        svm.emit12(SVM.LOADL, 2);
        svm.emit11(SVM.RETURN, 1);
        return svm;
    }

    @Test
    public void generatedCodeIsListed() {
        SVM svm = new SVM();
        svm.emit12(SVM.LOADC, 500);
        svm.emit11(SVM.RETURN, 1);
        svm.emit1(SVM.HALT);
        // LOADC takes three bytes, RETURN two and HALT one: 3 + 2 + 1 = 6.
        assertEquals(6, svm.currentOffset());
        // Each line has the offset right-aligned in six columns, the mnemonic padded to eight,
        // then the operand if any.
        assertEquals("     0: LOADC   500\n     3: RETURN  1\n     5: HALT    \n", svm.showCode());
    }

    @Test
    public void patchedForwardJumpIsTaken() throws Exception {
        SVM svm = new SVM();
        svm.emit12(SVM.LOADC, 1);
        svm.emit12(SVM.LOADC, 0);
        // JUMPF is taken on 0 and pops it, so 1 is written.
        int jump = svm.currentOffset();
        svm.emit12(SVM.JUMPF, 0);
        svm.emit12(SVM.LOADC, 2);
        // Offsets run 0, 3, 6 (JUMPF), 9 (LOADC 2), 12; the jump is patched to 12, so LOADC 2 is
        // skipped.
        svm.patch12(jump, svm.currentOffset());
        svm.emit12(SVM.CALL, SVM.WRITEOFFSET);
        svm.emit1(SVM.HALT);
        assertEquals("1\n", run(svm, "", false));
    }

    @Test
    public void procedureCallWithTwoArgumentsAndGlobal() throws Exception {
        SVM svm = callProcedure();
        run(svm, "", false);
        assertEquals(7, svm.data[0]);
        // sp of 1 shows that the call, return and STOREG leave only the global on the stack.
        assertEquals(1, svm.sp);
        assertEquals(SVM.HALTED, svm.status);
    }

    @Test
    public void builtInReadAndWrite() throws Exception {
        SVM svm = new SVM();
        svm.emit12(SVM.CALL, SVM.READOFFSET);
        svm.emit12(SVM.LOADC, 2);
        svm.emit1(SVM.MUL);
        svm.emit12(SVM.CALL, SVM.WRITEOFFSET);
        svm.emit1(SVM.HALT);
        // READ prints "? " before reading 6, and WRITE prints 6 * 2 = 12 followed by a newline.
        assertEquals("? 12\n", run(svm, "6", false));
    }

    @Test
    public void tracedRunShowsInstructionsAndStack() throws Exception {
        String trace = run(callProcedure(), "", true);
        // After the CALL: return address 12 and saved frame pointer 0 over the frame base at 3.
        assertTrue(trace.contains("     9: CALL    16\n     4:     12\n     3:      0\n        ------\n     2:      3\n"), trace);
        // At the final HALT only the global 7 remains, below the frame separator.
        assertTrue(trace.endsWith("    15: HALT    \n     0:      7\n        ------\n"), trace);
    }

    @Test
    public void arithmeticAndComparisonRules() throws Exception {
        assertEquals(-4, eval(-7, SVM.ADD, 3));
        assertEquals(-10, eval(-7, SVM.SUB, 3));
        assertEquals(-21, eval(-7, SVM.MUL, 3));
        // -7 / 2 gives -3, truncated toward zero as in Java, not floored to -4.
        assertEquals(-3, eval(-7, SVM.DIV, 2));
        assertEquals(1, eval(-7, SVM.CMPEQ, -7));
        assertEquals(0, eval(-7, SVM.CMPEQ, 7));
        assertEquals(1, eval(-7, SVM.CMPLT, 3));
        // CMPLT and CMPGT are strict, so equal operands give 0.
        assertEquals(0, eval(3, SVM.CMPLT, 3));
        assertEquals(1, eval(3, SVM.CMPGT, -7));
        assertEquals(0, eval(3, SVM.CMPGT, 3));
        // INV and INC work on the top value alone.
        assertEquals(1, eval(5, SVM.INV, 0));
        assertEquals(0, eval(5, SVM.INV, -1));
        assertEquals(0, eval(5, SVM.INC, -1));
    }

    @Test
    public void illegalInstructionFails() throws Exception {
        SVM svm = new SVM();
        // Byte 5 is not accepted as an instruction: the run prints a message starting "Illegal
        // instruction" and sets status to FAILED.
        svm.emit1((byte) 5);
        assertTrue(run(svm, "", false).startsWith("Illegal instruction"));
        assertEquals(SVM.FAILED, svm.status);
        // A byte past the last opcode is listed and traced, then reported.
        svm = new SVM();
        svm.emit1((byte) 23);
        assertTrue(svm.showCode().startsWith("     0: ???"));
        assertTrue(run(svm, "", true).contains("Illegal instruction"));
        assertEquals(SVM.FAILED, svm.status);
    }

}
