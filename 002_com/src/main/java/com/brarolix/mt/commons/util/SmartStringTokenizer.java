package com.brarolix.mt.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Similar to StringTokenizer but works on any CharSequence, and every character of the
 * delimiter string is a delimiter. Also, includes more algorithms for handling delimiters
 */
public class SmartStringTokenizer {
    private static final int BUILDING_TOKEN = 1;
    private static final int HAVE_ONE_DELIM = 2;
    private static final int COMPRESSING_DELIMS = 3;
    /** Delimiters are dropped from the result */
    public static final int DELIM_IGNORE = 0;
    /** Delimiters are compressed, so two or more together are considered one delimiter */
    public static final int DELIM_COMPRESS = 1;
    /** Include delimiters in place, and don't compress. Good for parsing regular expressions */
    public static final int DELIM_ALTERNATE = 2;
    /**
     * Drop the first delimiter of a run and keep the following ones as tokens
     */
    public static final int DELIM_ALL_BUT_FIRST = 3;

    private CharSequence str;
    private String delims;
    private int delimOption;
    private List tokens;

    public SmartStringTokenizer(CharSequence str, String delims) {
        this(str, delims, DELIM_IGNORE);
    }

    public SmartStringTokenizer(CharSequence str, String delims, int delimOption) {
        this.str = str;
        this.delims = delims;
        Assert.isTrue(delimOption >= DELIM_IGNORE && delimOption <= DELIM_ALL_BUT_FIRST, "Invalid delim option " + delimOption);
        this.delimOption = delimOption;
        parse();
    }

    private void parse() {
        if (str == null || str.length() == 0) {
            tokens = Collections.EMPTY_LIST;
            return;
        }
        if (delims == null || delims.length() == 0) {
            tokens = Collections.singletonList(str.toString());
            return;
        }
        tokens = new ArrayList();
        int last = 0;
        // Start in building an actual token, else start with presumptive delimiter
        int state = (delims.indexOf(str.charAt(0)) == -1) ? BUILDING_TOKEN : HAVE_ONE_DELIM;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean isDelim = (delims.indexOf(ch) > -1);
            switch (state) {
            case BUILDING_TOKEN:
                // We're building a token. If this is not a delim, keep going...
                if (isDelim) {
                    // We have the start of a delim
                    state = HAVE_ONE_DELIM;
                    // Add the token we were building
                    if (i > last) {
                        tokens.add(str.subSequence(last, i));
                    }
                }
                break;
            case HAVE_ONE_DELIM:
                last = i;
                // Do we ignore or compress sequences of delims?
                if (isDelim && delimOption != DELIM_IGNORE) {
                    state = COMPRESSING_DELIMS;
                }
                // Possible the first character is a delim; if so, ignore and keep building
                // the token.
                if (!isDelim) {
                    state = BUILDING_TOKEN;
                }
                break;
            case COMPRESSING_DELIMS:
                if (!isDelim) {
                    // We hit a non-delim. Add what we just found if tokens are to be retained
                    // in delims. If we hit the end of them, we add it down below
                    state = BUILDING_TOKEN;
                    tokens.add(str.subSequence(delimOption == DELIM_COMPRESS ? last : i - 1, i));
                    last = i;
                } else {
                    if (delimOption != DELIM_COMPRESS) {
                        tokens.add(str.subSequence(i - 1, i));
                        if (delimOption == DELIM_ALTERNATE) {
                            // We're alternating delims and tokens, set the state
                            // so we strip delims off next time around
                            state = HAVE_ONE_DELIM;
                        }
                    }
                }
            }
        }
        // Hit the end of the string in some state or other
        switch (state) {
        case BUILDING_TOKEN:
            tokens.add(str.subSequence(last, str.length()));
            break;
        case COMPRESSING_DELIMS:
            // If add delims, add the last one and stop
            tokens.add(str.subSequence(delimOption == DELIM_COMPRESS ? last
                            : str.length() - 1, str.length()));
            break;
        default:
            // Nothing left to add
            break;
        }
    }

    public int getCount() {
        return tokens.size();
    }

    public CharSequence getToken(int i) {
        return (CharSequence) tokens.get(i);
    }

}
