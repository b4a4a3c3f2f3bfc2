package com.brabelia.jdbc.base;

/**
 * Splits SQL text into tokens that cover it with no gaps. Types: 1 string literal, 2 word,
 * 3 number, 4 quoted identifier, 5 separator, 6 comment, 7 white space, 8 end of statement.
 */
public class BaseSQLScanner {
    private String text;
    private char literalQuote;
    private char identifierQuote;
    private int pos;

    public BaseSQLScanner() {
    }

    public void setup(String text, char literalQuote, char identifierQuote) {
        this.text = text;
        this.literalQuote = literalQuote;
        this.identifierQuote = identifierQuote;
        this.pos = 0;
    }

    /** The next token; at the end of the text, and on every later call, type 8 with value "". */
    public BaseSQLToken getNextToken() {
        String t = this.text;
        int n = t.length();
        int start = this.pos;
        if (start >= n) {
            return new BaseSQLToken(8, "");
        }
        char c = t.charAt(start);
        int end = start + 1;
        int type;
        if (c == this.literalQuote || c == this.identifierQuote || c == '[') {
            type = c == this.literalQuote ? 1 : 4;
            char close = c == '[' ? ']' : c;
            // an unterminated literal or identifier runs to the end of the text
            while (end < n) {
                if (t.charAt(end++) == close) {
                    if (type == 1 && end < n && t.charAt(end) == close) {
                        end++;
                    } else {
                        break;
                    }
                }
            }
        } else if (t.startsWith("--", start)) {
            type = 6;
            end = t.indexOf('\n', start);
            end = end < 0 ? n : end;
        } else if (t.startsWith("/*", start)) {
            type = 6;
            end = t.indexOf("*/", start + 2);
            end = end < 0 ? n : end + 2;
        } else if (Character.isWhitespace(c)) {
            type = 7;
            while (end < n && Character.isWhitespace(t.charAt(end))) {
                end++;
            }
        } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            type = 2;
            while (end < n && isWordPart(t.charAt(end))) {
                end++;
            }
        } else if (Character.isDigit(c)) {
            type = 3;
            while (end < n && (Character.isDigit(t.charAt(end)) || t.charAt(end) == '.')) {
                end++;
            }
        } else {
            type = 5;
        }
        this.pos = end;
        return new BaseSQLToken(type, t.substring(start, end));
    }

    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }
}
