/*
 * Turns SVG path data into calls on an android Path by walking the string once with a private
 * tokenizer that yields command letters and numbers. parse keeps the current point and the subpath
 * start used by Z. It also keeps the last control point and the previous command, so S and T can
 * mirror that control point. Numbers that follow without a new letter repeat the last command, and
 * M or m becomes L or l. Bad input ends in an IllegalArgumentException, after any earlier segments
 * have already been added to path.
 */
package com.norvenia.stickers.path;

import android.graphics.Path;

/**
 * Reads SVG path data (M, L, H, V, C, S, Q, T, Z in absolute and relative forms) into a Path.
 * Quadratic segments are written as the equivalent cubics.
 */
public final class SVGPathParser {

    private SVGPathParser() {
    }

    /**
     * Appends to path and never resets it. Null data adds nothing.
     */
    public static void parse(String data, Path path) {
        if (data == null) {
            return;
        }
        Tokenizer t = new Tokenizer(data);
        // x,y is the current point; startX,startY is the start of the current subpath, which Z
        // goes back to.
        float x = 0, y = 0, startX = 0, startY = 0;
        float lastCtrlX = 0, lastCtrlY = 0;
        // lastCommand is the previous segment's letter; S and T mirror lastCtrl only when it was a
        // curve of their own family.
        char lastCommand = 0;
        char command = 0;
        while (t.hasMore()) {
            // Implicit repeat: "M 1 2 3 4" gives moveTo(1,2) and then lineTo(3,4), because the
            // second pair finds command 'M' and turns it into 'L'.
            if (t.peekCommand()) {
                command = t.nextCommand();
            } else if (command == 0) {
                throw new IllegalArgumentException("Path data must start with a command: " + data);
            } else if (command == 'M') {
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            }
            // The offset is the point before this segment, so every coordinate of a relative "c"
            // is measured from the segment's start and not from its control points.
            boolean relative = Character.isLowerCase(command);
            float ox = relative ? x : 0;
            float oy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + t.nextFloat();
                    y = oy + t.nextFloat();
                    startX = x;
                    startY = y;
                    path.moveTo(x, y);
                    break;
                case 'L':
                    x = ox + t.nextFloat();
                    y = oy + t.nextFloat();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + t.nextFloat();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + t.nextFloat();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + t.nextFloat(), y1 = oy + t.nextFloat();
                    float x2 = ox + t.nextFloat(), y2 = oy + t.nextFloat();
                    x = ox + t.nextFloat();
                    y = oy + t.nextFloat();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastCtrlX = x2;
                    lastCtrlY = y2;
                    break;
                }
                case 'S': {
                    // The first control is the current point mirrored about the last control:
                    // current (10,0) and last control (8,2) give (12,-2). After any other command
                    // it is the current point.
                    boolean smooth = "CcSs".indexOf(lastCommand) >= 0;
                    float x1 = smooth ? 2 * x - lastCtrlX : x;
                    float y1 = smooth ? 2 * y - lastCtrlY : y;
                    float x2 = ox + t.nextFloat(), y2 = oy + t.nextFloat();
                    x = ox + t.nextFloat();
                    y = oy + t.nextFloat();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastCtrlX = x2;
                    lastCtrlY = y2;
                    break;
                }
                case 'Q': {
                    float qx = ox + t.nextFloat(), qy = oy + t.nextFloat();
                    float ex = ox + t.nextFloat(), ey = oy + t.nextFloat();
                    // x,y are still the segment's start here, and quadAsCubic needs them before
                    // they are overwritten.
                    quadAsCubic(path, x, y, qx, qy, ex, ey);
                    x = ex;
                    y = ey;
                    // Stores the quadratic control and not the cubic ones, so a following T
                    // mirrors the real quadratic control.
                    lastCtrlX = qx;
                    lastCtrlY = qy;
                    break;
                }
                case 'T': {
                    boolean smooth = "QqTt".indexOf(lastCommand) >= 0;
                    float qx = smooth ? 2 * x - lastCtrlX : x;
                    float qy = smooth ? 2 * y - lastCtrlY : y;
                    float ex = ox + t.nextFloat(), ey = oy + t.nextFloat();
                    quadAsCubic(path, x, y, qx, qy, ex, ey);
                    x = ex;
                    y = ey;
                    lastCtrlX = qx;
                    lastCtrlY = qy;
                    break;
                }
                // Z reads no numbers; moving back to the subpath start makes the next relative
                // command start from there.
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported path command " + command + ": " + data);
            }
            // Records the letter after any M-to-L rewrite.
            lastCommand = command;
        }
    }

    /**
     * The cubic controls lie two thirds of the way from each end toward q: from (0,0) to (3,0)
     * with q=(3,3) they are (2,2) and (3,2).
     */
    private static void quadAsCubic(Path path, float x0, float y0, float qx, float qy, float x, float y) {
        path.cubicTo(x0 + 2f / 3f * (qx - x0), y0 + 2f / 3f * (qy - y0),
                x + 2f / 3f * (qx - x), y + 2f / 3f * (qy - y), x, y);
    }

    private static final class Tokenizer {
        private final String s;
        private int pos;

        Tokenizer(String s) {
            this.s = s;
        }

        private void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        boolean hasMore() {
            skipSeparators();
            return pos < s.length();
        }

        /**
         * Letters other than e and E count as commands.
         */
        boolean peekCommand() {
            skipSeparators();
            return pos < s.length() && Character.isLetter(s.charAt(pos))
                    && s.charAt(pos) != 'e' && s.charAt(pos) != 'E';
        }

        char nextCommand() {
            skipSeparators();
            return s.charAt(pos++);
        }

        /**
         * Reads an optional sign, digits with at most one dot, and an exponent. A second dot or a
         * sign ends the number, so "0.5.5" gives 0.5 and .5, and "1-2" gives 1 and -2.
         */
        float nextFloat() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos + 1 < s.length()) {
                    pos++;
                    if (s.charAt(pos) == '-' || s.charAt(pos) == '+') {
                        pos++;
                    }
                } else {
                    break;
                }
            }
            // Reached when a number is due but none is there, e.g. "M 1" with its y missing.
            if (start == pos) {
                throw new IllegalArgumentException("Number expected at " + start + ": " + s);
            }
            return Float.parseFloat(s.substring(start, pos));
        }
    }
}
