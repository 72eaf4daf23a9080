// An example that plays the compiler's part: it generates the code of a small
// program with SVM's emit methods, lists the code and runs it.
public class SVMExample {

    // Generate, list and run a program that reads n and writes n!;
    // the argument -v traces the run.
    public static void main(String[] args) {
        SVM svm = new SVM();
        boolean verbose = args.length > 0 && args[0].equals("-v");
        // Main program: read n, call fact(n), write the result.
        svm.emit12(SVM.CALL, SVM.READOFFSET);
        // The CALL to fact is emitted before fact exists, so its offset is kept for patch12 to
        // fill in the operand later.
        int callFact = svm.currentOffset();
        svm.emit12(SVM.CALL, 0); // fact's address is patched below
        svm.emit12(SVM.CALL, SVM.WRITEOFFSET);
        svm.emit1(SVM.HALT);
        // fact(n): COPYARG moves n to local offset 2.
        int fact = svm.currentOffset();
        // This must come after currentOffset gives fact's start; the later recursive CALL needs no
        // patch because fact is already known there.
        svm.patch12(callFact, fact);
        svm.emit11(SVM.COPYARG, 1);
        svm.emit12(SVM.LOADL, 2);
        svm.emit12(SVM.LOADC, 0);
        // CMPEQ leaves 1 when n is 0, else 0; JUMPF pops it and jumps on 0, so only a nonzero n
        // reaches the recursive case.
        svm.emit1(SVM.CMPEQ);
        int jumpOver = svm.currentOffset();
        svm.emit12(SVM.JUMPF, 0); // patched below to jump over the base case
        // Base case: 0! = 1
        svm.emit12(SVM.LOADC, 1);
        svm.emit11(SVM.RETURN, 1);
        // n * fact(n - 1)
        svm.patch12(jumpOver, svm.currentOffset());
        // n is loaded twice: one copy waits for MUL, the other becomes n - 1 for the call; for n =
        // 3, fact(2) = 2 and MUL gives 6.
        svm.emit12(SVM.LOADL, 2);
        svm.emit12(SVM.LOADL, 2);
        svm.emit12(SVM.LOADC, 1);
        svm.emit1(SVM.SUB);
        svm.emit12(SVM.CALL, fact);
        svm.emit1(SVM.MUL);
        svm.emit11(SVM.RETURN, 1);
        System.out.print(svm.showCode());
        svm.interpret(verbose);
    }

}
