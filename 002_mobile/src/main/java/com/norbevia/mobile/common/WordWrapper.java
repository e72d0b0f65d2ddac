package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

public class WordWrapper {

    private final Class CLASS = WordWrapper.class;

    private final ITextSizer textMetrics;

    public WordWrapper(ITextSizer textMetrics) {
        this.textMetrics = textMetrics;
    }

    /**
     * This function wraps text at work boundaries to fit in the given bounding 
     * size. If the size provided is not sufficient for at least part of a character,
     * e.g. 1 pixel is provided, reasonable results may not be expected.
     * 
     * @param context Context in which to calculate the length of text
     * @param text Text to wrap
     * @param maxWidth Width boundary in which to fit the text string
     * @param maxHeight Height boundary in which to fit the text string
     * 
     * @return the wrapped text, each array item is a separate wrapped line
     */
    public String[] wrapText(Object context, String text, int maxWidth, int maxHeight) {
        return wrapText(context, text, maxWidth, maxHeight, false);
    }

    /**
     * This function wraps text at work boundaries to fit in the given bounding 
     * size. If the size provided is not sufficient for at least part of a character,
     * e.g. 1 pixel is provided, reasonable results may not be expected.
     * 
     * @param context Context in which to calculate the length of text
     * @param text Text to wrap
     * @param maxWidth Width boundary in which to fit the text string
     * @param maxHeight Height boundary in which to fit the text string
     * @param allowGrow Whether the width may grow to fit the widest word
     * 
     * @return the wrapped text, each array item is a separate wrapped line
     */
    public String[] wrapText(Object context, String text, int maxWidth, int maxHeight, boolean allowGrow) {


        // calculate the wraping point of the chart label string
        // and break the string up into distinct lines
        String[] wrapped;
        if (text == null || textMetrics.getWidth(context, text) <= maxWidth && text.indexOf('\n') < 0) {
            wrapped = new String[] { text };
        } else {
            int[] wrapPos = generateWrapPos(context, text, maxWidth, maxHeight, allowGrow);
            wrapped = generateWrappedStrings(context, wrapPos, text);
        }

        return wrapped;

    }

    /**
     * Returns a flat array: index 0 is the ellipsis position (-1 for none), then start/end pairs
     * for each line. A dropped line has both entries set to -1. Empty or null text yields an empty
     * array.
     */
    public int[] generateWrapPos(Object context, String text, int maxWidth, int maxHeight, boolean allowGrow) {
        int usedLength = 0;
        int totalLength = text == null? 0 : text.length();

        IntVector wrapPos = new IntVector(2);

        if(allowGrow){
            // When growing is allowed, the width is widened to the widest word so that no word
            // needs to be broken across lines.
            maxWidth = calcFinalWidth(context, text, maxWidth, maxHeight);
        }

        // The returned count is compared with totalLength below; a smaller count means the text
        // was cut short and an ellipsis is considered.
        usedLength = generateWrapPos(context, text, maxWidth, maxHeight, totalLength, usedLength, wrapPos);

        int[] wpos;

        if (wrapPos.length() > 0) {

            // consider the last wrapped string
            int lastlineEndIndex = wrapPos.length() - 1;
            // Each line adds two entries, so the last start sits just before the last end.
            int lastLineStartPos = wrapPos.get(lastlineEndIndex - 1);
            int lastLineEndPos = wrapPos.get(lastlineEndIndex);
            String lastLine = text.substring(lastLineStartPos, lastLineEndPos);

            int ellipsisPos = -1;
            String ellipsis = "...";
            int ellipsisWidth = textMetrics.getWidth(context, ellipsis);

            // if we don't have enough room to wrap all of the text, then truncate it
            // short by a few characters and insert an ellipsis ...
            // ellipsis will never be appended if the max area is less than the ellipsis string
            // (unless the width may grow)
            if (usedLength < totalLength) {
                // Without growth, no ellipsis is placed when the area is narrower than "..."
                // itself.
                if (allowGrow || (maxWidth >= ellipsisWidth && !allowGrow)) {

                    int lastLineWidth = textMetrics.getWidth(context, lastLine);

                    if (lastLineWidth + ellipsisWidth <= maxWidth) {
                        // the last line plus the ellipsis fits within the max width
                        ellipsisPos = lastLineEndPos;
                    } else if (lastLine.length() > ellipsis.length()) {
                        // This branch compares a pixel width with character counts.
                        if (maxWidth - ellipsis.length() > lastLine.length()) {
                            // the ellipsis will fit on one line, so we let's append it
                            ellipsisPos = lastLineEndPos + 1;
                        } else {
                            // we need to make space at the end by reducing
                            // the length of the last line
                            ellipsisPos = lastLineEndPos - (ellipsis.length() - (maxWidth - lastLine.length()));
                            // Moves the last line's end back so the ellipsis takes the place of
                            // the removed characters.
                            wrapPos.set(lastlineEndIndex, ellipsisPos);
                        }
                    } else if (wrapPos.length() > 3) {
                        // the last line is really small, drop it and let the ellipsis replace it
                        ellipsisPos = lastLineStartPos;
                        // Both entries of the last line are marked -1 so generateWrappedStrings
                        // skips the line and puts the ellipsis in its place.
                        wrapPos.set(lastlineEndIndex, -1);
                        wrapPos.set(lastlineEndIndex - 1, -1);
                    }
                }
            }

            // 1 vector used for: ellipsisPos, startPos[i], endPos[i]
            wpos = new int[wrapPos.length() + 1];
            // Slot 0 holds the ellipsis position, so the start/end pairs shift up by one index.
            wpos[0] = ellipsisPos;
            for (int i = 0; i < wrapPos.length(); i++) {
                wpos[i + 1] = wrapPos.get(i);
            }

        } else {
            wpos = new int[0];
        }

        return wpos;
    }


    /**
     * Computes the start and end positions of each wrapped line of the text
     * so that every line fits in the given width.
     * 
     * @param context Context in which to calculate the length of text
     * @param txt Text to wrap
     * @param maxWidth Width boundary in which to fit the text string
     * @param maxHeight Height boundary in which to fit the text string
     * @param totalLength Total Length of the text
     * @param usedLength Count of the characters already used in wrapping
     * @param wrapPos vector to store the start and end positions of each line
     * 
     * @return the number of characters used in wrapping
     */

    private int generateWrapPos(Object context, String txt, int maxWidth, int maxHeight, int totalLength, int usedLength, IntVector wrapPos){
        WrapPoint wp = new WrapPoint();
        WrapPoint wrapResult;
        int height = 0;
        int start = 0;

        // Each pass emits one line as a start/end pair and advances start past that line's end.
        while (start < totalLength) {
            //ignore whitespace from the left of the text
            while(start < totalLength && isWhitespace(txt.charAt(start))){
                // Whitespace at the very end of the text counts as used, so a trailing blank does
                // not look like truncated text.
                if( start == totalLength - 1 ){
                    usedLength = totalLength;
                }

                start++;
            }

            if(start >= totalLength){
                break;

            }

            // first wrap the line on word boundaries
            // start var allows us to only calculate what still needs to be processed from the left only
            // ignoring whitespace at the end
            if(start == 0){
                wp.wrappedLine = txt;
            }else{
                wp.wrappedLine = txt.substring(start);
            }

            // Word boundaries are tried first. A null result means a single word is wider than
            // maxWidth, so the line is then broken between letters.
            wrapResult = findWrapPoint(wp, context, maxWidth, wp.wrappedLine, true);

            // next wrap line at letter boundaries
            if (wrapResult == null) {
                wrapResult = findWrapPoint(wp, context, maxWidth, wp.wrappedLine, false);
            }

            // Lines stop once the accumulated height exceeds maxHeight; the first line is always
            // kept.
            height += wrapResult.size_y;
            if (height > maxHeight && wrapPos.length() > 0) {
                break;
            }

            //set the starting position of the line
            wrapPos.add(start);

            //set the end position of the line
            wrapPos.add(start + wrapResult.endIndex + 1);

            // endIndex is relative to the substring starting at start, so it is shifted back to
            // text coordinates.
            usedLength = start + wrapResult.endIndex + 1;

            // increment the start ptr to the end of the recent wrapped string
            start = start + wrapResult.endIndex + 1;
        }

        return usedLength;
    }

    /**
     * Finds appropriate max length by loading the longest word of text
     * 
     * @param context Context text is wrapped within
     * @param text Text to wrap
     * @param maxWidth Width that text can be wrapped to
     * @param maxHeight Height that text can be wrapped to
     * 
     * @return final max width
     */
    private int calcFinalWidth(Object context, String text, int maxWidth, int maxHeight){
        if(text != null && text.length() != 0){
            String[] words = CMStringHelper.parseWords(text);
            int widestWidth = 0, widestWordIndex = 0;

            for(int i=0; i < words.length; i++){
                // Compares character counts, not pixels, so the chosen word may not be the widest
                // on screen. With equal lengths, the later word wins because of the >=.
                if(words[i].length() >= widestWidth){
                    widestWordIndex = i;
                    widestWidth = words[i].length();
                }
            }

            int widestWordLength = textMetrics.getWidth(context, words[widestWordIndex]);
            // The width only ever grows; a maxWidth larger than any word is kept.
            maxWidth = Math.max(widestWordLength, maxWidth);
        }

        return maxWidth;
    }

    /**
     * Generates string Array by going through wrapPos entries and
     * extracting lines of wrapped text from corresponding text param
     * 
     * @param context Context of text
     * @param wrapPos List of Wrapped Pos 
     * @param text String that is wrapped
     * 
     * @return Array of wrapped strings
     */
    public static String[] generateWrappedStrings(Object context, int[] wrapPos, String text) {
        String[] wrapped;
        if (wrapPos.length > 0) {
            // 1 vector used for: ellipsisPos, startPos[i], endPos[i]
            int ellipsisPos = wrapPos[0];
            String ellipsis = "...";

            // Slot 0 is skipped and each line takes two slots; for example, 7 entries give 3
            // lines.
            wrapped = new String[(wrapPos.length - 1) / 2];
            int lineStart = 0;
            int lineEnd = 0;
            int wrappedCtr = 0;

            for (int i = 1; i < wrapPos.length; i++) {
                if (i % 2 > 0) {
                    // Odd indexes hold line starts; even indexes hold line ends.
                    lineStart = wrapPos[i];
                } else {
                    lineEnd = wrapPos[i];
                    if (lineEnd != -1) {
                        // Dropped lines (-1) are skipped, which leaves the last array slot null
                        // until the ellipsis fills it.
                        wrapped[wrappedCtr++] = text.substring(lineStart, lineEnd);
                    }
                }
            }

            // if we don't have enough room to wrap all of the text, then truncate it
            // short by a few characters and insert an ellipsis ...
            if (ellipsisPos > 0) {
                // A -1 end means the last line was dropped, so the ellipsis stands alone as that
                // line.
                if (wrapPos[wrapPos.length - 1] == -1) {
                    wrapped[wrapped.length - 1] = ellipsis;
                } else {
                    wrapped[wrapped.length - 1] = wrapped[wrapped.length - 1] +  ellipsis;
                }
            }

        } else {
            wrapped = new String[0];
        }

        return wrapped;


    }

    /**
     * Mutable holder for a candidate break: end index within the line, the text up to it, and its
     * measured size.
     */
    private static final class WrapPoint {
        public int endIndex;
        public String wrappedLine;
        public int size_x;
        public int size_y;

        /**
         * A copy is needed because the search loop reuses and clears the same temporary instance.
         */
        public WrapPoint copy() {
            WrapPoint temp = new WrapPoint();
            temp.endIndex = this.endIndex;
            temp.wrappedLine = this.wrappedLine;
            temp.size_x = this.size_x;
            temp.size_y = this.size_y;
            return temp;
        }

        public void clear() {
            this.endIndex = 0;
            this.wrappedLine = null;
            this.size_x = 0;
            this.size_y = 0;
        }
    }

    /**
     * finds a Wordwrap Point
     * @param wp - wordwrap
     * @param context - context
     * @param maxWidth - maxWidth
     * @param line - line to wrap
     * @param breakOnlyAtWords - breaks only at words
     * @return - Wrap Point
     */
    private final WrapPoint findWrapPoint(WrapPoint wp, Object context, int maxWidth, String line, boolean breakOnlyAtWords) {
        // now find the point at which to wrap the text
        WrapPoint wpTemp;
        int i, len, lastEndIndex;

        // start by looking for WhiteSpace from the right
        len = line.length();
        // Trailing whitespace is trimmed so that it never decides where a line breaks.
        while (len > 0 && isWhitespace(line.charAt(len - 1))) {
            len--;
        }

        // create a copy of the set of characters on the line that
        // are not whitespace, this is the max that can fit in the view
        line = line.substring(0, len);

        // break the text up into lines that fit within the view
        // by calculating the size of each string assembled from
        // successive characters
        // in the end the wrapped string is generated and returned
        wpTemp = new WrapPoint();
        lastEndIndex = -1;

        for (i = 0; i < line.length(); i++) {
            // With breakOnlyAtWords, only the last character of a word (before whitespace or at
            // the end) is a candidate break.
            if (isWhitespace(line.charAt(i))
                    || (breakOnlyAtWords && (i < line.length() - 1) && !isWhitespace(line.charAt(i + 1)))) {
                // not a possible wrap point, so skip this char
            } else {
                wpTemp.wrappedLine = line.substring(0, i + 1);
                wpTemp.size_x = textMetrics.getWidth(context, wpTemp.wrappedLine);
                if (wpTemp.size_x > maxWidth || (i == line.length() - 1)) {
                    // A newline anywhere in the candidate line overrides the width-based break;
                    // the line ends just before it.
                    int newLinePos = wpTemp.wrappedLine.indexOf('\n');
                    if (newLinePos < 0) {

                        if (wpTemp.size_x > maxWidth) {

                            // maybe the first word is so long that we must start in the middle
                            if (lastEndIndex == -1) {

                                int wpEndIndex = 0;
                                // Proportional first estimate: for example, 20 chars at 200px with
                                // maxWidth 100 gives 10 chars. It is then refined linearly,
                                // because character widths vary.
                                int guess = (wpTemp.wrappedLine.length() * maxWidth) / wpTemp.size_x;
                                wpTemp.wrappedLine = wpTemp.wrappedLine.substring(0, guess);
                                wpTemp.size_x = textMetrics.getWidth(context, wpTemp.wrappedLine);


                                // The size of a character isn't a constant value, e.g. languagues with R-L might have
                                // space between characters, causing two character strings (or widths calculated) to have
                                // a much different size the sum of the size of two single character lengths. To support
                                // this use case, we will only perform a linear search if our guess is too big or too small.
                                String aLine = wpTemp.wrappedLine;
                                int aLen = aLine.length();

                                if(aLen > 0){
                                    if(wpTemp.size_x != maxWidth){
                                        int startIndex, endIndex;
                                        if (wpTemp.size_x > maxWidth){
                                            startIndex = 0;
                                            // Starts one shorter than the guess, since the guess
                                            // itself was already too wide.
                                            endIndex = aLen - 2;
                                            // calculate strings of decreasing length until the wrapped text is short enough
                                            for (int j = endIndex; j >= startIndex; j--) {
                                                wpTemp.wrappedLine = aLine.substring(0, j + 1);
                                                wpTemp.size_x = textMetrics.getWidth(context, wpTemp.wrappedLine);
                                                if (wpTemp.size_x <= maxWidth) {
                                                    wpEndIndex = j;
                                                    break;
                                                }
                                            }
                                        } else {
                                            startIndex = aLen;
                                            //consider the full string, we get there eventually
                                            endIndex = line.length();
                                            for (int j = startIndex; j < endIndex; j++) {
                                                wpTemp.wrappedLine = line.substring(0, j + 1);
                                                wpTemp.size_x = textMetrics.getWidth(context, wpTemp.wrappedLine);
                                                // Stops at the first prefix that reaches maxWidth,
                                                // keeping it only if it is exactly equal; otherwise
                                                // the previous index is used.
                                                if (wpTemp.size_x >= maxWidth) {
                                                    if(wpTemp.size_x == maxWidth){
                                                        wpEndIndex = j;
                                                    }else{
                                                        wpEndIndex = j - 1;
                                                    }
                                                    break;
                                                }

                                            }

                                        }
                                    }else{
                                        // The guess already fits exactly, so it ends at its own
                                        // last character.
                                        wpEndIndex = aLen - 1;
                                    }
                                }
                                wp.endIndex = wpEndIndex;
                            } else {
                                // wp.wrappedLine is wider than the maximum so use the last found match
                                wp.endIndex = lastEndIndex;
                            }
                        } else {
                            // wpTemp.wrappedLine is no wider than the maximum
                            // so the wrap point is the current index
                            wp.endIndex = i;
                        }
                    } else {
                        // a newline exists and in the wrap point is the index previous to the newline
                        wp.endIndex = newLinePos - 1;
                    }

                    // finish determining the dimensions of the wrapped text
                    wp.size_y = textMetrics.getHeight(context, wp.wrappedLine);

                    return wp;
                }
                // record wp.wrappedLine as the last found match, the copy is necessary because wpTemp.wrappedLine will be modified in the next loop
                wp = wpTemp.copy();
                wpTemp.clear();
                lastEndIndex = i;
            }
        }

        if (breakOnlyAtWords) {
            // word larger than an entire line
            VM.log(CLASS, 2, "not enough width to wrap a single word");
            // null tells the caller to retry, breaking between letters.
            return null;
        }

        // We must wrap on letters + there is not enough width to even wrap a single letter, so wp.wrappedLine
        // is set to the first character of the string.
        VM.log(CLASS, 2, "not enough width to wrap even a single character");

        if (line.equals("\n")) {
            wp.wrappedLine = "";
            wp.size_x = 0;
            // An endIndex of 1 steps past a lone newline so the caller keeps advancing.
            wp.endIndex = 1;
        } else {
            // At least one character is always taken so the wrapping loop makes progress even if
            // it overflows.
            wp.wrappedLine = line.substring(0, 1);
            wp.size_x = textMetrics.getWidth(context, wp.wrappedLine);
        }
        wp.size_y = textMetrics.getHeight(context, wp.wrappedLine);

        return wp;


    }

    private boolean isWhitespace(char c) {
        // NOTE: do not use Character.isWhitespace because it includes
        // a few additional characters
        return c == ' ' || c == '\r' || c == '\t' || c == '\f' || c == '\n';
    }

}
