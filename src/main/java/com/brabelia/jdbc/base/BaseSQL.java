package com.brabelia.jdbc.base;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * SQL text scanned once into tokens. Parameter markers are "?" separator tokens, numbered from 0,
 * so a "?" inside a literal, quoted identifier or comment is not one.
 */
public class BaseSQL {
    private static final Set<String> TABLE_LIST_ENDS =
            Set.of("WHERE", "GROUP", "ORDER", "HAVING", "FOR", "UNION", "OPTION");

    private final ArrayList<BaseSQLToken> tokens = new ArrayList<>();
    // tokens that are not white space or comments, for keyword checks
    private final ArrayList<BaseSQLToken> significant = new ArrayList<>();
    // index in tokens of each marker
    private final ArrayList<Integer> markers = new ArrayList<>();
    private final String[] parameterTexts;

    public BaseSQL(String text) {
        BaseSQLScanner scanner = new BaseSQLScanner();
        scanner.setup(text, '\'', '"');
        for (BaseSQLToken t = scanner.getNextToken(); t.type != 8; t = scanner.getNextToken()) {
            if (t.type == 5 && t.value.equals("?")) {
                this.markers.add(this.tokens.size());
            }
            if (t.type != 6 && t.type != 7) {
                this.significant.add(t);
            }
            this.tokens.add(t);
        }
        this.parameterTexts = new String[this.markers.size()];
    }

    /** The text with each marker replaced by its setParameter text, or left as "?". */
    public String getFormatted() {
        StringBuilder sb = new StringBuilder();
        int m = 0;
        for (int i = 0; i < this.tokens.size(); i++) {
            if (m < this.markers.size() && this.markers.get(m) == i) {
                sb.append(this.parameterTexts[m] != null ? this.parameterTexts[m] : "?");
                m++;
            } else {
                sb.append(this.tokens.get(i).value);
            }
        }
        return sb.toString();
    }

    public int getParameterCount() {
        return this.markers.size();
    }

    /** Sets the text that replaces marker i (from 0) in getFormatted. */
    public void setParameter(int i, String text) {
        this.parameterTexts[i] = text;
    }

    /** The original text between marker i-1 (or the start) and marker i; null when i is out of range. */
    public String getStringPreceedingParameter(int i) {
        if (i < 0 || i >= this.markers.size()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = i == 0 ? 0 : this.markers.get(i - 1) + 1; k < this.markers.get(i); k++) {
            sb.append(this.tokens.get(k).value);
        }
        return sb.toString();
    }

    /** 1 when the statement starts with SELECT, else 0. */
    public int getType() {
        return this.isWord(0, "SELECT") ? 1 : 0;
    }

    public boolean hasForUpdate() {
        return this.hasWords("FOR", "UPDATE");
    }

    public boolean hasForReadOnly() {
        return this.hasWords("FOR", "READ", "ONLY");
    }

    /**
     * The table named after the first FROM, as written (e.g. "dbo.t"), when it is the only one:
     * an optional alias may follow, then the end or a word such as WHERE. Otherwise null.
     */
    public String getSingleTableFromSpecification() {
        int i = 0;
        while (i < this.significant.size() && !this.isWord(i, "FROM")) {
            i++;
        }
        if (!this.isName(++i)) {
            return null;
        }
        StringBuilder name = new StringBuilder(this.significant.get(i++).value);
        while (this.isSeparator(i, '.') && this.isName(i + 1)) {
            name.append('.').append(this.significant.get(i + 1).value);
            i += 2;
        }
        if (this.isWord(i, "AS")) {
            i++;
        }
        if (this.isName(i) && !this.isTableListEnd(i)) {
            i++;
        }
        return this.isTableListEnd(i) ? name.toString() : null;
    }

    private boolean hasWords(String... words) {
        for (int i = 0; i + words.length <= this.significant.size(); i++) {
            int k = 0;
            while (k < words.length && this.isWord(i + k, words[k])) {
                k++;
            }
            if (k == words.length) {
                return true;
            }
        }
        return false;
    }

    private boolean isWord(int i, String word) {
        return i < this.significant.size() && this.significant.get(i).type == 2
                && this.significant.get(i).value.equalsIgnoreCase(word);
    }

    private boolean isName(int i) {
        return i < this.significant.size()
                && (this.significant.get(i).type == 2 || this.significant.get(i).type == 4);
    }

    private boolean isSeparator(int i, char c) {
        return i < this.significant.size() && this.significant.get(i).type == 5
                && this.significant.get(i).value.charAt(0) == c;
    }

    private boolean isTableListEnd(int i) {
        return i >= this.significant.size() || this.significant.get(i).type == 2
                && TABLE_LIST_ENDS.contains(this.significant.get(i).value.toUpperCase(Locale.ROOT));
    }
}
