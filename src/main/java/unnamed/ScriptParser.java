/*
 * Turns script source text into an array of expression nodes in two passes. parse walks the text
 * one character at a time with a TokenScanner that collects words, numbers and quoted strings, and
 * uses operatorStack in shunting-yard fashion to write Slot tokens into output in postfix order.
 * Keyword flags such as pendingIf are set through the static accessors and consumed by the next
 * '('. buildNodes then replays output against an operand stack, building operator, call, block,
 * control-flow and function nodes, with marker objects bounding variable-length lists. Names are
 * resolved against the context's actions and a shared VariableRef table, which are cleared
 * afterwards unless the source carries a save_cache directive.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * One instance handles one parse: parse nulls output, operatorStack and the context tables at the
 * end, so the working state is gone once it returns.
 */
public final class ScriptParser {
    /**
     * Postfix token list read left to right by buildNodes. Operands and the marker slots 34 to 36
     * are appended as they are met; operators land here only when popOperators or a closing token
     * removes them from operatorStack.
     */
    private Vector output = new Vector();
    /**
     * Pending operators, keywords and open brackets; for each entry Slot.count is its priority.
     * popOperators is never called with a priority low enough to pop braceOpen (0), so only '}' or
     * the final drain removes it.
     */
    private Stack operatorStack = new Stack();
    /**
     * Sentinel that buildNodes pushes on its operand stack for slots 34, 35 and 36; popArgs
     * gathers every node above it. It is not a ScriptExpr, so one left over makes copyInto at the
     * end throw and the build fail.
     */
    private Object marker = new Object();
    private String source;
    private ScriptContext context;
    private boolean inLineComment = false;
    /**
     * Between single quotes every character except the closing quote goes to the scanner as it is,
     * so operators and spaces inside a string are text.
     */
    private boolean inString = false;
    /**
     * The four pending flags are raised through their setters; the first '(' after a flushed token
     * checks them in the order if, for, function, synchronized, clears the first one set and
     * pushes its keyword slot instead of a call.
     */
    private boolean pendingFunction = false;
    private boolean pendingIf = false;
    private boolean pendingFor = false;
    private boolean pendingSynchronized = false;
    private boolean awaitingReturnValue = false;
    /**
     * Makes the next single '=' slot 37 instead of 7, so buildNodes records the value as a named
     * action in the context rather than building an assignment node.
     */
    private boolean assignPending = false;
    /**
     * Raised when ';' or '}' finds an if, else or for keyword directly beneath; the keyword stays
     * stacked, and the flag is read through isDone and reset through clearDone.
     */
    private boolean done = false;
    private int braceDepth = 0;
    /**
     * Starts at 1 and counts every newline, including the one ending a comment.
     */
    private int lineNumber = 1;
    /**
     * Set only by the save_cache directive; while false, the end of parse clears cacheStore and
     * variableRefs.
     */
    private boolean saveCache = false;
    /**
     * Both tables come from the context in the constructor and are dropped when parse ends.
     */
    private CharKeyMap cacheStore;
    private Hashtable variableRefs;
    /**
     * Shared constant 1 used as the step of "x++" and "x--".
     */
    private static ConstantExpr oneConst = new ConstantExpr(UMidlet.boxInt(1));
    /**
     * Returned by resolveName for the true and false words, so every use shares these two nodes.
     */
    private static ConstantExpr trueConst = new ConstantExpr(UMidlet.trueValue);
    private static ConstantExpr falseConst = new ConstantExpr(UMidlet.falseValue);
    /**
     * Each shared slot is (index, priority): index is the code buildNodes switches on, priority is
     * what popOperators compares, higher binding tighter. The ladder is '.' 110, unary 100, '*'
     * '/' '%' 90, '+' '-' 80, comparisons 60, '&&' 50, '||' 40, '=' 35, separators 30, brackets
     * and keywords 20, '}' 10, '{' 0.
     */
    private static Slot addOp = new Slot(2, 80);
    private static Slot subOp = new Slot(3, 80);
    private static Slot mulOp = new Slot(4, 90);
    private static Slot divOp = new Slot(5, 90);
    private static Slot modOp = new Slot(6, 90);
    private static Slot eqOp = new Slot(7, 35);
    private static Slot gtOp = new Slot(8, 60);
    private static Slot ltOp = new Slot(9, 60);
    private static Slot notOp = new Slot(10, 100);
    private static Slot strictEqOp = new Slot(11, 60);
    private static Slot geOp = new Slot(12, 60);
    private static Slot leOp = new Slot(13, 60);
    private static Slot strictNeOp = new Slot(14, 60);
    private static Slot andOp = new Slot(15, 50);
    private static Slot orOp = new Slot(16, 40);
    /**
     * Calls, '(' and the keywords sit at 20, below the 30 of ')', ',', ';' and ']', so those
     * tokens pop the operators inside but stop at the bracket or keyword that owns them.
     */
    private static Slot callOp = new Slot(18, 20);
    /**
     * These three markers only ever go into output, never onto operatorStack, so their priority is
     * never compared.
     */
    private static Slot argsMarker = new Slot(36, 65535);
    private static Slot ifKeyword = new Slot(19, 20);
    public static final Slot elseKeyword = new Slot(20, 20);
    private static Slot forKeyword = new Slot(21, 20);
    private static Slot functionKeyword = new Slot(22, 20);
    private static Slot synchronizedKeyword = new Slot(32, 20);
    private static Slot dotOp = new Slot(23, 110);
    private static Slot parenOpen = new Slot(25, 20);
    /**
     * Priority 0: a '}' at 10 pops everything above the brace but not the brace itself, which the
     * '}' handler then removes explicitly.
     */
    private static Slot braceOpen = new Slot(26, 0);
    /**
     * Unary minus, '++' and '--' share the 100 of '!', so they bind tighter than every binary
     * operator except '.'.
     */
    private static Slot unaryMinusOp = new Slot(27, 100);
    private static Slot incrementOp = new Slot(28, 100);
    private static Slot decrementOp = new Slot(29, 100);
    /**
     * break and return sit at 30, equal to ';', so a following ';' pops and emits them after their
     * operand.
     */
    public static final Slot breakKeyword = new Slot(30, 30);
    public static final Slot returnKeyword = new Slot(31, 30);
    private static Slot scopeOpen = new Slot(34, 65535);
    private static Slot blockMarker = new Slot(35, 65535);
    /**
     * Replaces eqOp when assignPending is set, at the same priority as '='.
     */
    private static Slot assignOp = new Slot(37, 35);

    public ScriptParser(String code, ScriptContext context) {
        this.source = code;
        this.context = context;
        // The context supplies the cache and variable-reference table; parse keeps or clears them
        // depending on save_cache.
        this.cacheStore = context.getCache();
        this.variableRefs = context.getVariableRefs();
    }

    /**
     * Returns the top-level statements in source order; a null source, a failed build or an empty
     * result all give an empty array, never null.
     */
    public final ScriptExpr[] parse() {
        ScriptExpr[] result = null;
        // Returns before touching the context tables, so a null source leaves them as they were.
        if (this.source == null) {
            return new ScriptExpr[0];
        }

        System.currentTimeMillis();

        try {
            String src = this.source;
            ScriptParser self = this;
            // The scanner holds the characters of the current word or string. Its flushToken(0)
            // result serves below as "an operand just ended", deciding call versus grouping,
            // indexing versus array literal and binary versus unary minus.
            TokenScanner scanner = new TokenScanner(self);
            int len = src.length();
            char c;
            int opIdx;

            int i;
            for (i = 0; i < len; ++i) {
                // '\r' is dropped outright, so CRLF and LF line endings scan alike.
                if ((c = src.charAt(i)) != '\r') {
                    if (self.inLineComment) {
                        // The newline both ends the comment and counts a line.
                        if (c == '\n') {
                            self.inLineComment = false;
                            ++self.lineNumber;
                        }

                        // Inside a line comment, '@name@' on one line is a directive; an '@'
                        // without a closing one on its line is plain comment text. Only
                        // "save_cache" is recognised.
                        if (c == '@' && (opIdx = src.indexOf(64, i + 1)) != -1
                                && (src.indexOf(10, i + 1) == -1 || opIdx < src.indexOf(10, i + 1))) {
                            // i jumps to the closing '@' so the directive text is not rescanned;
                            // any name other than save_cache is skipped.
                            String directive = src.substring(i + 1, opIdx);
                            i = opIdx;
                            if (directive.equals("save_cache")) {
                                self.saveCache = true;
                            }
                        }
                    } else if (!self.inString && c == '/' && src.charAt(i + 1) == '/') {
                        // The second '/' is then consumed as comment text on the next pass.
                        self.inLineComment = true;
                    } else {
                        int op;
                        Slot slot;
                        if (self.inString) {
                            // a quote ends the string unless it is escaped with a backslash
                            if (c == '\'' && i > 0 && src.charAt(i - 1) != '\\') {
                                self.inString = false;
                                // Empty quotes collect nothing, so an empty string slot is written
                                // here to keep an operand in place for the expression.
                                if (scanner.getLength() == 0) {
                                    self.output.addElement(new Slot("", 1, 65535));
                                }

                                // Kind 1 matches the string slot index that buildNodes turns into
                                // an EscapedStringNode.
                                scanner.flushToken(1);
                            } else {
                                // An escaped quote keeps its backslash in the collected text,
                                // since only the closing test looks at the previous character.
                                scanner.append(c);
                            }
                        } else if (c == '\'') {
                            // The opening quote itself is not collected.
                            self.inString = true;
                        } else if (c != '\t' && c != ' ') {
                            if (c == '\n') {
                                // A newline ends any word being collected and lets the scanner
                                // check it for a keyword.
                                scanner.checkKeyword();
                                ++self.lineNumber;
                            } else {
                                int priority;
                                if (c == '(') {
                                    // A '(' right after a flushed word is a keyword header, a
                                    // function header or a call; after anything else it only
                                    // groups.
                                    if (scanner.flushToken(0)) {
                                        boolean isKeyword = TokenScanner.isKeywordChecked(scanner);
                                        // if and for push their keyword under a parenOpen; the ')'
                                        // discards the parenOpen and leaves the keyword for the
                                        // body's closing ';' or '}'.
                                        if (self.pendingIf) {
                                            self.operatorStack.push(ifKeyword);
                                            self.operatorStack.push(parenOpen);
                                            self.pendingIf = false;
                                        } else if (self.pendingFor) {
                                            self.operatorStack.push(forKeyword);
                                            self.operatorStack.push(parenOpen);
                                            self.pendingFor = false;
                                        } else if (self.pendingFunction) {
                                            self.operatorStack.push(functionKeyword);
                                            // Function parameters are delimited in output by
                                            // scopeOpen, which buildNodes turns into a new
                                            // FunctionExpression plus a marker.
                                            self.output.addElement(scopeOpen);
                                            self.pendingFunction = false;
                                        } else if (self.pendingSynchronized) {
                                            // No parenOpen is pushed, so the matching ')' stops at
                                            // synchronizedKeyword and leaves it; the '}' ending
                                            // the body emits it.
                                            self.operatorStack.push(synchronizedKeyword);
                                            self.pendingSynchronized = false;
                                        } else if (!isKeyword) {
                                            // For "f(a,b)" the output gets f, argsMarker, a, b and
                                            // then callOp at ')', which buildNodes reads as
                                            // callee, marker, arguments, call.
                                            self.operatorStack.push(callOp);
                                            self.output.addElement(argsMarker);
                                        } else {
                                            // A keyword other than the four pending ones just
                                            // opens a group.
                                            self.operatorStack.push(parenOpen);
                                        }
                                    } else {
                                        // As in "(a+b)*2", where no word precedes the '('.
                                        self.operatorStack.push(parenOpen);
                                    }
                                } else if (c == '[') {
                                    // After an operand '[' indexes it (24); otherwise it opens an
                                    // array literal (33), so "[5]" is a one-element array.
                                    boolean indexed = scanner.flushToken(0);
                                    // Operators of priority 100 and up are emitted first, so in
                                    // "a.b[0]" the index applies to a.b.
                                    self.popOperators(100);
                                    // Bracket slots are created fresh for each '[' because the
                                    // comma rule below changes their index and offset.
                                    self.operatorStack.push(new Slot((String) null, indexed ? 24 : 33, 20));
                                } else if (c == '{') {
                                    // Ends a word written right before the brace, as in "else{".
                                    scanner.checkKeyword();
                                    self.operatorStack.push(braceOpen);
                                    // blockMarker gives SafeBlockNode the lower bound of its
                                    // statements in buildNodes.
                                    self.output.addElement(blockMarker);
                                    ++self.braceDepth;
                                } else {
                                    char op2 = c;
                                    // Priority for each operator character; any other character
                                    // gets -1 and is treated as part of a word.
                                    switch (c) {
                                        case '!':
                                            priority = 100;
                                            break;
                                        case '%':
                                            priority = 90;
                                            break;
                                        case '&':
                                            priority = 50;
                                            break;
                                        case '(':
                                            priority = 20;
                                            break;
                                        case ')':
                                            priority = 30;
                                            break;
                                        case '*':
                                            priority = 90;
                                            break;
                                        case '+':
                                            priority = 80;
                                            break;
                                        case ',':
                                            priority = 30;
                                            break;
                                        case '-':
                                            priority = 80;
                                            break;
                                        case '.':
                                            priority = 110;
                                            break;
                                        case '/':
                                            priority = 90;
                                            break;
                                        case ';':
                                            priority = 30;
                                            break;
                                        case '<':
                                            priority = 60;
                                            break;
                                        case '=':
                                            priority = 35;
                                            break;
                                        case '>':
                                            priority = 60;
                                            break;
                                        case '[':
                                            priority = 20;
                                            break;
                                        case ']':
                                            priority = 30;
                                            break;
                                        case '|':
                                            priority = 40;
                                            break;
                                        case '}':
                                            priority = 10;
                                            break;
                                        default:
                                            priority = -1;
                                    }

                                    // Maps each operator character to its token code. Codes of 100
                                    // and above (',' ';' ')' ']' '}') only close or separate and
                                    // are never pushed, and a single '&' or '|' gets the same code
                                    // as "&&" or "||".
                                    if (priority != -1) {
                                        char firstChar = c;
                                        switch (c) {
                                            case '!':
                                                op = 10;
                                                break;
                                            case '%':
                                                op = 6;
                                                break;
                                            case '&':
                                                op = 15;
                                                break;
                                            case '(':
                                                op = 25;
                                                break;
                                            case ')':
                                                op = 103;
                                                break;
                                            case '*':
                                                op = 4;
                                                break;
                                            case '+':
                                                op = 2;
                                                break;
                                            case ',':
                                                op = 101;
                                                break;
                                            case '-':
                                                op = 3;
                                                break;
                                            case '.':
                                                op = 23;
                                                break;
                                            case '/':
                                                op = 5;
                                                break;
                                            case ';':
                                                op = 102;
                                                break;
                                            case '<':
                                                op = 9;
                                                break;
                                            case '=':
                                                op = 7;
                                                break;
                                            case '>':
                                                op = 8;
                                                break;
                                            case '[':
                                                op = 24;
                                                break;
                                            case ']':
                                                op = 104;
                                                break;
                                            case '{':
                                                op = 26;
                                                break;
                                            case '|':
                                                op = 16;
                                                break;
                                            case '}':
                                                op = 105;
                                                break;
                                            default:
                                                op = -1;
                                        }

                                        // This flushToken call also writes the word before the
                                        // operator, so it must run before popOperators. When
                                        // nothing was pending, '-' becomes unary minus, as in
                                        // "a*-b".
                                        if (!scanner.flushToken(0) && op == 3) {
                                            op = 27;
                                            priority = 100;
                                        }

                                        // Guard so the last character never reads past the end.
                                        if (i < len - 1) {
                                            char nextChar;
                                            // Two-character operators consume their second
                                            // character with ++i: "<=" 13, ">=" 12, "!=" 14, "=="
                                            // 11; a lone '=' stays 7, an assignment.
                                            if ((nextChar = src.charAt(i + 1)) == '=') {
                                                if (op == 9) {
                                                    op = 13;
                                                    priority = 60;
                                                    ++i;
                                                }

                                                if (op == 8) {
                                                    op = 12;
                                                    priority = 60;
                                                    ++i;
                                                }

                                                if (op == 10) {
                                                    op = 14;
                                                    priority = 60;
                                                    ++i;
                                                }

                                                if (op == 7) {
                                                    op = 11;
                                                    priority = 60;
                                                    ++i;
                                                }
                                            } else if (nextChar == '&' && op == 15) {
                                                op = 15;
                                                priority = 50;
                                                ++i;
                                            } else if (nextChar == '|' && op == 16) {
                                                op = 16;
                                                priority = 40;
                                                ++i;
                                            } else if (nextChar == '+' && op == 2) {
                                                op = 28;
                                                priority = 100;
                                                ++i;
                                            } else if (nextChar == '-' && op == 3) {
                                                op = 29;
                                                priority = 100;
                                                ++i;
                                            }
                                        }

                                        // After a bare return, ';' and '}' first emit a "null"
                                        // name slot. resolveName maps it to NullValue.
                                        if (self.awaitingReturnValue && (op == 102 || op == 105)) {
                                            self.output.addElement(new Slot("null", 0, 65535));
                                        }

                                        // Emits every stacked operator binding at least as tightly
                                        // as this one, so equal priorities group to the left: in
                                        // "a-b+c" the '+' emits '-' first, giving (a-b)+c. The
                                        // returned top drives the closing checks below; null means
                                        // an empty stack and skips them all.
                                        if ((slot = (Slot) self.popOperators(priority)) != null) {
                                            // ')' against a grouping '(' just discards the '('.
                                            // continue skips pushing, since 103 is a closing code
                                            // anyway. Like a call's ')', it ends an operand, so
                                            // "(a+b)-2" subtracts.
                                            if (op == 103 && slot.index == 25) {
                                                self.operatorStack.pop();
                                                scanner.clearBoundary();
                                                continue;
                                            }

                                            // A call's ')' emits callOp itself, after the last
                                            // argument.
                                            if (op == 103 && slot.index == 18) {
                                                self.output.addElement(self.operatorStack.pop());
                                                scanner.clearBoundary();
                                                continue;
                                            }

                                            // ')' closing function parameters leaves functionKeyword
                                            // stacked. It is emitted by the '}' that ends the
                                            // function body (see the 105 check on 22 below).
                                            if (op == 103 && slot.index == 22) {
                                                continue;
                                            }

                                            // ']' emits its bracket slot after the index or the
                                            // last element; there is no continue, and none of the
                                            // later checks match code 104.
                                            if (op == 104 && (slot.index == 24 || slot.index == 33)) {
                                                self.output.addElement(self.operatorStack.pop());
                                                scanner.clearBoundary();
                                            }

                                            // '}' emits braceOpen (26, a block) and then looks at
                                            // the entry beneath, which may be a keyword waiting
                                            // for its body.
                                            if (op == 105) {
                                                self.output.addElement(self.operatorStack.pop());
                                                --self.braceDepth;
                                                slot = !self.operatorStack.empty() ? (Slot) self.operatorStack.peek() : null;
                                                // Nothing beneath the brace: a top-level block needs
                                                // no more handling.
                                                if (slot == null) {
                                                    continue;
                                                }
                                            }

                                            // As in "if (a) { b }": the '}' finds ifKeyword and
                                            // only raises done, leaving the keyword stacked.
                                            if ((op == 102 || op == 105) && (slot.index == 19 || slot.index == 20 || slot.index == 21)) {
                                                self.done = true;
                                                continue;
                                            }

                                            // A comma inside brackets makes them an array literal
                                            // and counts commas in offset: "[1,2,3]" ends with
                                            // offset 2, so buildNodes pops three values.
                                            if (op == 101 && (slot.index == 24 || slot.index == 33)) {
                                                slot.index = 33;
                                                ++slot.offset;
                                            }

                                            // After a function or synchronized body closes, its keyword
                                            // slot is emitted so buildNodes can assemble it.
                                            if (op == 105 && (slot.index == 22 || slot.index == 32)) {
                                                self.output.addElement(self.operatorStack.pop());
                                            }
                                        }

                                        // Only a single '='; "==" has already become code 11.
                                        if (self.assignPending && op == 7) {
                                            op = 37;
                                            self.assignPending = false;
                                        }

                                        // closing and separating tokens (100 and above) are not pushed
                                        if (op < 100) {
                                            // Shared static slots are pushed as they are; only the
                                            // per-'[' slots are ever changed after pushing.
                                            switch (op) {
                                                case 2:
                                                    self.operatorStack.push(addOp);
                                                    break;
                                                case 3:
                                                    self.operatorStack.push(subOp);
                                                    break;
                                                case 4:
                                                    self.operatorStack.push(mulOp);
                                                    break;
                                                case 5:
                                                    self.operatorStack.push(divOp);
                                                    break;
                                                case 6:
                                                    self.operatorStack.push(modOp);
                                                    break;
                                                case 7:
                                                    self.operatorStack.push(eqOp);
                                                    break;
                                                case 8:
                                                    self.operatorStack.push(gtOp);
                                                    break;
                                                case 9:
                                                    self.operatorStack.push(ltOp);
                                                    break;
                                                case 10:
                                                    self.operatorStack.push(notOp);
                                                    break;
                                                case 11:
                                                    self.operatorStack.push(strictEqOp);
                                                    break;
                                                case 12:
                                                    self.operatorStack.push(geOp);
                                                    break;
                                                case 13:
                                                    self.operatorStack.push(leOp);
                                                    break;
                                                case 14:
                                                    self.operatorStack.push(strictNeOp);
                                                    break;
                                                case 15:
                                                    self.operatorStack.push(andOp);
                                                    break;
                                                case 16:
                                                    self.operatorStack.push(orOp);
                                                    break;
                                                case 23:
                                                    self.operatorStack.push(dotOp);
                                                    break;
                                                case 27:
                                                    self.operatorStack.push(unaryMinusOp);
                                                    break;
                                                case 28:
                                                    self.operatorStack.push(incrementOp);
                                                    break;
                                                case 29:
                                                    self.operatorStack.push(decrementOp);
                                                    break;
                                                case 37:
                                                    self.operatorStack.push(assignOp);
                                                    break;
                                                default:
                                                    self.operatorStack.push(new Slot("" + c, op, priority));
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Letters, digits, '_' and every other unlisted character
                                        // are collected into the current word.
                                        scanner.append(c);
                                    }
                                }
                            }
                        } else {
                            // A space or tab ends the current word and lets the scanner check it
                            // for a keyword.
                            scanner.checkKeyword();
                        }
                    }
                }
            }

            // Writes a word still pending at the end of the text.
            scanner.flushToken(0);

            // Whatever remains stacked, such as a keyword never closed by ';' or '}', is emitted
            // last, top first.
            while (!self.operatorStack.empty()) {
                self.output.addElement(self.operatorStack.pop());
            }
        } catch (Exception e) {
        }

        // An exception while scanning is swallowed; the output built so far is still handed to
        // buildNodes.
        try {
            // A failed build leaves result null, which becomes an empty array below.
            result = this.buildNodes();
        } catch (Exception e) {
        }

        this.operatorStack = null;
        this.output = null;
        // Without the save_cache directive the tables obtained from the context are emptied, so
        // later parses do not reuse these entries.
        if (!this.saveCache) {
            this.variableRefs.clear();
            this.cacheStore.clear();
        }

        this.cacheStore = null;
        this.variableRefs = null;
        if (result == null) {
            result = new ScriptExpr[0];
        }

        return result;
    }

    /**
     * Pops and emits entries while the top's priority is at least the given one, then returns the
     * new top, or null when the stack is empty.
     */
    private Object popOperators(int priority) {
        // With '+' (80) under '*' (90), popOperators(80) emits '*' then '+' and stops at anything
        // below 80, such as a '(' at 20.
        while (!this.operatorStack.empty() && ((Slot) this.operatorStack.peek()).count >= priority) {
            Slot s = (Slot) this.operatorStack.pop();
            this.output.addElement(s);
        }

        return !this.operatorStack.empty() ? (Slot) this.operatorStack.peek() : null;
    }

    /**
     * Returns one of the two shared boolean constants.
     */
    private static ConstantExpr constantFor(boolean b) {
        return b ? trueConst : falseConst;
    }

    /**
     * Evaluates the postfix output with an operand stack: operands are pushed, each operator pops
     * its operands and pushes the node built from them, and markers bound variable-length lists.
     * Whatever stays on the stack becomes the statement list, bottom first.
     */
    private ScriptExpr[] buildNodes() throws Exception {
        Stack stack = new Stack();
        Stack funcStack = new Stack();
        // The null bottom entry means no enclosing function, so names resolved at top level get
        // null.
        funcStack.push(null);
        ScriptExpr left;
        Slot slot;
        try {
            for (int i = 0, j = this.output.size(); i < j; ++i) {
                switch ((slot = (Slot) this.output.elementAt(i)).index) {
                    // 變數命令
                    case 0:
                        // Names are resolved against the innermost function still open.
                        stack.push(this.resolveName(slot, (FunctionExpression) funcStack.peek()));
                        break;
                    // 字符串
                    case 1:
                        stack.push(new EscapedStringNode(slot.label));
                        break;
                    // +
                    case 2:
                        // The first pop is the right operand, so OperatorExpression receives
                        // (right, left): "a-b" builds (14, b, a). The node codes here differ from
                        // the token codes.
                        stack.push(new OperatorExpression(13, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // -
                    case 3:
                        stack.push(new OperatorExpression(14, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // *
                    case 4:
                        stack.push(new OperatorExpression(15, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // /
                    case 5:
                        stack.push(new OperatorExpression(16, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // %
                    case 6:
                        stack.push(new OperatorExpression(17, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // =
                    case 7:
                        // For "x = v" the first pop is v and the second is x, matching
                        // buildAssignTarget(value, target).
                        stack.push(this.buildAssignTarget((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // >
                    case 8:
                        stack.push(new OperatorExpression(7, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // <
                    case 9:
                        stack.push(new OperatorExpression(5, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // !
                    case 10:
                        // '!' has one operand; the second is null.
                        stack.push(new OperatorExpression(12, (ScriptExpr) stack.pop(), null));
                        break;
                    // ==
                    case 11:
                        stack.push(new OperatorExpression(4, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // >=
                    case 12:
                        stack.push(new OperatorExpression(8, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // <=
                    case 13:
                        stack.push(new OperatorExpression(6, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // !=
                    case 14:
                        stack.push(new OperatorExpression(9, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // &&
                    case 15:
                        stack.push(new OperatorExpression(10, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // ||
                    case 16:
                        stack.push(new OperatorExpression(11, (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // ()
                    case 18:
                        // popArgs removes the arguments and the argsMarker's marker; the callee is
                        // the node just below.
                        stack.push(new CallExpr(popArgs(stack), (ScriptExpr) stack.pop()));
                        break;
                    case 19:
                        // Top first: the body, then the condition.
                        stack.push(new IfStatement((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    case 20:
                        // Three operands top first, the reverse of the order they were written.
                        stack.push(new IfElseStatement((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    case 21:
                        // Four operands top first, so for a for header the body comes out before
                        // step, condition and init.
                        stack.push(new WhileExpr((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    case 22:
                        // Pops the body, then the parameters back to the scopeOpen marker, then
                        // the operand below; the function popped from funcStack is the one case 34
                        // opened.
                        stack.push(((FunctionExpression) funcStack.pop()).init((ScriptExpr) stack.pop(), popArgs(stack), (ScriptExpr) stack.pop()));
                        break;
                    // .
                    case 23:
                        ScriptExpr varName = (ScriptExpr) stack.pop();
                        ScriptExpr target = (ScriptExpr) stack.pop();
                        // A right-hand operand whose type code is 19 makes a MethodCall; any
                        // other makes a MemberCall.
                        if (varName.type == 19) {
                            stack.push(new MethodCall(varName, target));
                        } else {
                            stack.push(new MemberCall(varName, target));
                        }
                        break;
                    // []
                    case 24:
                        // "a[i]" writes a, i, '[', so the index pops first and the target second.
                        stack.push(new IndexExpr((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // {}
                    case 26:
                        // Collects every statement back to the blockMarker's marker, in source
                        // order.
                        stack.push(new SafeBlockNode(popArgs(stack)));
                        break;
                    // unary -
                    case 27:
                        stack.push(new OperatorExpression(18, (ScriptExpr) stack.pop(), null));
                        break;
                    // ++
                    case 28:
                        ScriptExpr operand = (ScriptExpr) stack.pop();
                        // oneConst holds the boxed 1, so "x++" builds the assignment x = x + 1
                        // with code 13. Case 29 does the same with 14 for x - 1.
                        ScriptExpr inner = new OperatorExpression(13, oneConst, operand);
                        stack.push(this.buildAssignTarget(inner, operand));
                        break;
                    // --
                    case 29:
                        ScriptExpr operand2 = (ScriptExpr) stack.pop();
                        ScriptExpr inner2 = new OperatorExpression(14, oneConst, operand2);
                        stack.push(this.buildAssignTarget(inner2, operand2));
                        break;
                    case 30:
                        // break takes no operand.
                        stack.push(new BreakStatement());
                        break;
                    case 31:
                        // return wraps its value, which is "null" for a bare return.
                        stack.push(new ThrowNode((ScriptExpr) stack.pop()));
                        break;
                    case 32:
                        // Body first, then the operand written before it.
                        stack.push(new SynchronizedBlock((ScriptExpr) stack.pop(), (ScriptExpr) stack.pop()));
                        break;
                    // [a b c]
                    case 33:
                        // Elements are popped in source order into a call of newArray on util,
                        // built from fresh VariableRef nodes rather than the shared table.
                        stack.push(new MethodCall(new CallExpr(popN(stack, slot.offset + 1), new VariableRef("newArray")), new VariableRef("util")));
                        break;
                    // function
                    case 34:
                        // Opens a function scope: until case 22 pops it, names are resolved with
                        // this FunctionExpression, so '_' names become its slots.
                        funcStack.push(new FunctionExpression());
                        stack.push(this.marker);
                        break;
                    // {
                    case 35:
                        // Block and argument markers push the same sentinel; popArgs stops at the
                        // nearest one.
                        stack.push(this.marker);
                        break;
                    // ()
                    case 36:
                        stack.push(this.marker);
                        break;
                    case 37:
                        // Records the value under the name and pushes nothing, so the definition
                        // is not itself a statement; resolveName checks getAction before making a
                        // VariableRef, so later uses of the name can resolve to this value. A
                        // target that is not a VariableRef fails the cast and the build.
                        left = (ScriptExpr) stack.pop();
                        VariableRef varRef = (VariableRef) stack.pop();
                        this.context.putAction(varRef.name, left);
                        break;
                    case 38:
                        // Number slots carry their value in count rather than a label.
                        stack.push(new ConstantExpr(UMidlet.boxInt(slot.count)));
                        break;
                    default:
                        // Any other code fails the whole build.
                        throw new Exception();
                }
            }

            // A leftover marker is not a ScriptExpr, so copyInto throws and the build fails.
            ScriptExpr[] result = new ScriptExpr[stack.size()];
            stack.copyInto(result);
            if (stack.empty()) {
                return new ScriptExpr[0];
            }
            return result;
        } catch (Exception e) {
            // Every failure, including an empty stack or a bad cast, becomes a plain Exception,
            // which parse swallows.
            throw new Exception();
        }
    }

    /**
     * Returns the nodes above the nearest marker in source order and removes the marker too.
     */
    private ScriptExpr[] popArgs(Stack s) {
        int idx;
        ScriptExpr[] args;
        // search counts from 1 at the top, so a marker on top (1) means no arguments and 4 means
        // three.
        if ((idx = s.search(this.marker)) > 1) {
            args = new ScriptExpr[idx - 1];

            // Filled from the end so the deepest node lands first: with a, b, c above the marker
            // the result is [a, b, c].
            for (idx = args.length - 1; idx >= 0; --idx) {
                args[idx] = (ScriptExpr) s.pop();
            }

            s.pop();
            return args;
        } else {
            s.pop();
            return new ScriptExpr[0];
        }
    }

    /**
     * Pops exactly n nodes into source order; fewer than n on the stack throws
     * EmptyStackException.
     */
    private static ScriptExpr[] popN(Stack s, int n) {
        ScriptExpr[] args = new ScriptExpr[n];

        for (int i = args.length - 1; i >= 0; --i) {
            args[i] = (ScriptExpr) s.pop();
        }

        return args;
    }

    /**
     * Checks in order: '_' names as slots of the enclosing function, the true and false words,
     * "null", an action in the context, then a shared VariableRef.
     */
    private ScriptExpr resolveName(Slot var, FunctionExpression fe) throws Exception {
        String name = var.label;
        ScriptExpr result;
        if (name.charAt(0) == '_') {
            try {
                // At top level fe is null, and the NullPointerException becomes a build failure,
                // so '_' names only work inside a function.
                int idx = fe.slotIndex(name);
                return new ClassFieldRef(fe, idx, name);
            } catch (NullPointerException e) {
                throw new Exception();
            }
        } else {
            // 處理 true
            if (UMidlet.trueValue.toString().equals(name)) {
                return constantFor(true);
                // 處理 false
            } else if (UMidlet.falseValue.toString().equals(name)) {
                return constantFor(false);
                // 處理 null
            } else if ("null".equals(name)) {
                return NullValue.INSTANCE;
            } else {
                ScriptExpr ref;
                // A context action for this name takes precedence over a plain variable.
                if ((ref = this.context.getAction(name)) != null) {
                    return ref;
                } else {
                    Object known;
                    // One VariableRef is kept per name in variableRefs, so repeated uses of
                    // a name share one node until the table is cleared.
                    if ((known = this.variableRefs.get(name)) == null) {
                        result = new VariableRef(name);
                        this.variableRefs.put(name, result);
                    } else {
                        result = (ScriptExpr) known;
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Chooses the store form from the target's type code. Code 23 uses the target's string form
     * as a name, 24 stores into a function slot, 22 sets a member on an object, and 30 uses a
     * generic assignment. Any other target cannot be assigned and fails the build.
     */
    private static ScriptExpr buildAssignTarget(ScriptExpr value, ScriptExpr target) throws Exception {
        if (target.type == 23) {
            return new AssignExpression(target.toString(), value);
        } else if (target.type == 24) {
            // Code 24 targets are the ClassFieldRef nodes resolveName makes for '_' names; the
            // store goes to the same owner and slot.
            ClassFieldRef slotRef = (ClassFieldRef) target;
            return new ArrayStoreAction(slotRef.owner, slotRef.slot, value);
        } else if (target.type == 22) {
            // "obj.x = v" reaches here as the MemberCall built by case 23, split back into target
            // and member name.
            MemberCall mc = (MemberCall) target;
            return new FieldAssign(mc.target, mc.methodName, value);
        } else if (target.type == 30) {
            return new AssignExpr(target, value);
        } else {
            // 错误
            throw new Exception();
        }
    }

    // Static accessors for package-internal use
    static boolean isDone(ScriptParser p) { return p.done; }
    static Object popLowPriority(ScriptParser p, int priority) { return p.popOperators(20); }
    static boolean clearDone(ScriptParser p, boolean val) { p.done = false; return false; }
    static Vector getOutput(ScriptParser p) { return p.output; }
    static int numberKind(char[] chars, int length) {
        int length1;
        // Returns 2 for "0x" followed by hex digits, 1 for decimal digits only, 0 otherwise:
        // "0x1F" gives 2, "42" gives 1, while "0X1F" and "0x" give 0. A zero length counts as
        // decimal.
        if ((length1 = length) > 2 && chars[0] == '0' && chars[1] == 'x') {
            for (int pos = 2; pos < length1; ++pos) {
                if (!Character.isDigit(chars[pos])) {
                    int lower;
                    // Letters a to f in either case are accepted after the prefix.
                    if ((lower = Character.toLowerCase(chars[pos])) == 97 || lower == 98 || lower == 99 || lower == 100 || lower == 101 || lower == 102) {
                        continue;
                    }

                    return 0;
                }
            }

            return 2;
        } else {
            for (int pos = 0; pos < length1; ++pos) {
                if (!Character.isDigit(chars[pos])) {
                    return 0;
                }
            }

            return 1;
        }
    }

    static int parseDecimal(ScriptParser p, char[] chars, int length) {
        int value = 0;
        int factor = 1;

        // Accumulates from the last digit with a growing factor: "305" gives 5 + 0*10 + 3*100 =
        // 305. Values past the int range wrap around.
        for (int pos = length - 1; pos >= 0; pos += -1) {
            value += factor * (chars[pos] - 48);
            factor *= 10;
        }

        return value;
    }

    static int parseHex(ScriptParser p, char[] chars, int length) {
        // Lowercases the caller's array in place, then parses the digits after "0x" in base 16:
        // "0xFF" gives 255. Integer.parseInt throws NumberFormatException above 0x7fffffff, as for
        // "0x80000000".
        for (int pos = 2; pos < length; ++pos) {
            chars[pos] = Character.toLowerCase(chars[pos]);
        }

        return Integer.parseInt(new String(chars, 2, length - 2), 16);
    }
    static CharKeyMap getCacheStore(ScriptParser p) { return p.cacheStore; }
    /**
     * Set from "return" until its value is read, so that a bare return gives null.
     */
    static boolean setAwaitingReturnValue(ScriptParser p, boolean val) { p.awaitingReturnValue = val; return val; }
    static boolean setPendingFunction(ScriptParser p, boolean val) { p.pendingFunction = true; return true; }
    static boolean setPendingIf(ScriptParser p, boolean val) { p.pendingIf = true; return true; }
    static Stack getOperatorStack(ScriptParser p) { return p.operatorStack; }
    /**
     * Swaps the top operator for another slot without emitting it.
     */
    static void replaceTop(ScriptParser p, Slot s) { p.operatorStack.pop(); p.operatorStack.push(s); }
    static boolean setPendingFor(ScriptParser p, boolean val) { p.pendingFor = true; return true; }
    static boolean setPendingSynchronized(ScriptParser p, boolean val) { p.pendingSynchronized = true; return true; }
    static boolean setAssignPending(ScriptParser p, boolean val) { p.assignPending = true; return true; }
}
