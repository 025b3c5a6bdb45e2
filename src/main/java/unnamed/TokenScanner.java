/*
 * Collects the characters of the current word into a fixed buffer, and flushToken turns each
 * finished word into a Slot on the parser's output. That Slot is a quoted string, a decimal or hex
 * number with index 38, or an identifier token shared through the parser's cache. Keywords emit
 * nothing; checkKeyword sets parser flags or pushes operator slots for them instead. The
 * atBoundary field tracks whether a word is open, and keywordChecked makes each word get checked
 * only once.
 */
package unnamed;

final
class TokenScanner {

    /**
     * The buffer never grows, so a word longer than 256 characters overflows it in append.
     */
    private char[] buffer;
    private int length;
    /**
     * True when no word is open; append and clearBoundary clear it, allowing the next flushToken
     * to emit.
     */
    private boolean atBoundary;
    private boolean keywordChecked;
    private final ScriptParser parser;
    
    TokenScanner(ScriptParser parser) {
        this.parser = parser;
        this.buffer = new char[256];
        this.length = 0;
        this.atBoundary = true;
        this.keywordChecked = false;
    }

    public
    int getLength() {
        return length;
    }

    public
    void clearBoundary() {
        atBoundary = false;
    }
    
    /**
     * Pending low-priority operators are popped first if the parser's done flag is set. Returns
     * true only when a word was open, including an empty one opened by clearBoundary, which emits
     * nothing.
     */
    public
    boolean flushToken(int tokenType) {
        if (ScriptParser.isDone(parser)) {
            ScriptParser.popLowPriority(parser, 20);
            ScriptParser.clearDone(parser, false);
        }

        boolean didFlush = false;
        if (!atBoundary) {
            atBoundary = true;
            didFlush = true;
        }

        // A keyword word produces no token; checkKeyword has already handled it and reset the
        // length. A quoted string (type 1) is never a keyword.
        if (didFlush && (tokenType == 1 || !checkKeyword())) {
            if (length > 0) {
                if (tokenType == 1) {
                    ScriptParser.getOutput(parser).addElement(
                        new Slot(new String(buffer, 0, length), tokenType, 65535)
                    );
                } else {
                    // numberKind returns 1 for decimal, another positive value for hex, and 0 or
                    // less for anything else.
                    int numType = ScriptParser.numberKind(buffer, length);
                    if (numType > 0) {
                        if (numType == 1) {
                            ScriptParser.getOutput(parser).addElement(
                                new Slot(38, ScriptParser.parseDecimal(parser, buffer, length))
                            );
                        } else {
                            ScriptParser.getOutput(parser).addElement(
                                new Slot(38, ScriptParser.parseHex(parser, buffer, length))
                            );
                        }
                    } else {
                        // Identifiers are looked up by buffer contents, so repeated names reuse
                        // the same Slot object.
                        Object cached = ScriptParser.getCacheStore(parser).get(buffer, length);
                        if (cached != null) {
                            ScriptParser.getOutput(parser).addElement(cached);
                        } else {
                            Slot token = new Slot(
                                new String(buffer, 0, length), tokenType, 65535
                            );
                            ScriptParser.getCacheStore(parser).put(buffer, length, token);
                            ScriptParser.getOutput(parser).addElement(token);
                        }
                    }
                }
            }
            // Only a word that was not a keyword reaches here, so a keyword leaves the
            // awaiting-return flag set by "return" in place.
            length = 0;
            ScriptParser.setAwaitingReturnValue(parser, false);
        }
        
        return didFlush;
    }
    
    /**
     * Each new character resets keywordChecked, so the longer word gets checked again.
     */
    public
    void append(char ch) {
        buffer[length++] = ch;
        keywordChecked = false;
        atBoundary = false;
    }
    
    /**
     * Compares only the first length characters of data; the lengths must match exactly.
     */
    private
    boolean matches(char[] data, String keyword) {
        if (length != keyword.length()) return false;
        for (int i = 0; i < length; i++) {
            if (data[i] != keyword.charAt(i)) return false;
        }
        return true;
    }
    
    /**
     * On a match, it sets a parser flag, pushes a keyword slot, or replaces the top operator, then
     * empties the buffer and returns true. A non-match returns false and stays unchecked, so a
     * later call checks again. An "else" whose top operator slot does not have index 19 throws.
     */
    public
    boolean checkKeyword() {
        try {
            if (!keywordChecked) {
                keywordChecked = true;
                if (matches(buffer, "function")) {
                    ScriptParser.setPendingFunction(parser, true);
                } else if (matches(buffer, "if")) {
                    ScriptParser.setPendingIf(parser, true);
                } else if (matches(buffer, "else")) {
                    if (((Slot)ScriptParser.getOperatorStack(parser).peek()).index != 19) {
                        throw new Exception();
                    }
                    ScriptParser.replaceTop(parser, ScriptParser.elseKeyword);
                    ScriptParser.clearDone(parser, false);
                } else if (matches(buffer, "for")) {
                    ScriptParser.setPendingFor(parser, true);
                } else if (matches(buffer, "break")) {
                    ScriptParser.getOperatorStack(parser).push(ScriptParser.breakKeyword);
                } else if (matches(buffer, "return")) {
                    // Called from flushToken, this inner flush finds no open word and only handles
                    // the done flag. If called while a word is open, the word is already marked as
                    // checked, so no token is emitted.
                    flushToken(0);
                    ScriptParser.getOperatorStack(parser).push(ScriptParser.returnKeyword);
                    ScriptParser.setAwaitingReturnValue(parser, true);
                } else if (matches(buffer, "synchronized")) {
                    ScriptParser.setPendingSynchronized(parser, true);
                } else if (matches(buffer, "const")) {
                    ScriptParser.setAssignPending(parser, true);
                } else {
                    keywordChecked = false;
                }
                if (keywordChecked) {
                    length = 0;
                }
            }
            return keywordChecked;
        } catch (Throwable thrown) {
            // passes the checked exception on to the caller unchanged
            throw sneakyThrow(thrown);
        }
    }

    static
    boolean isKeywordChecked(TokenScanner scanner) {
        return scanner.keywordChecked;
    }

    /**
     * The generic cast is erased at run time, so any Throwable, checked ones included, passes
     * unchanged. The declared return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static
    <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
