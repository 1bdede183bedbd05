/*
 * Parses WebVTT subtitle text read as UTF-8 into a SubtitleCueList, one line at a time, with a
 * small state machine. The file must open with a WEBVTT line; each cue then takes an optional id
 * line, a timecode line and text lines ending at a blank line or end of file. parseTimestamp turns
 * timecodes into milliseconds and splitCueLines turns the gathered text into display lines with
 * simple span tags removed. Any malformed line aborts the whole parse with a plain Exception.
 */
package com.ralronia.aegis.player.internal.subtitle;

import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import java.nio.charset.StandardCharsets;

public class WebVttParser {

    /**
     * Uses the lenient mode, in which a cue with no text is kept with an empty line list instead
     * of failing.
     */
    public SubtitleCueList parse(InputStream stream) throws Exception {
        return parse(stream, false);
    }

    public SubtitleCueList parse(InputStream stream, boolean failOnEmptyCue) throws Exception {
        SubtitleCueList parsed = new SubtitleCueList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // Any line before an exact WEBVTT line, a blank one or a WEBVTT line with header text
        // after it included, reaches the final else and throws.
        WebVttState state = WebVttState.NONE;

        StringBuilder textLines = new StringBuilder();

        SubtitleCue cue = null;
        String textLine;
        while ((textLine = reader.readLine()) != null) {
            textLine = textLine.trim();

            if (state == WebVttState.NONE) {
                // A byte order mark can only lead the first line, so stripping is limited to the
                // state before the signature.
                textLine = stripByteOrderMark(textLine);
            }

            if (state == WebVttState.NONE && textLine.equals("WEBVTT")) {
                state = WebVttState.SIGNATURE;
                continue;
            } else if (state == WebVttState.SIGNATURE || state == WebVttState.EMPTY_LINE) {
                if (textLine.isEmpty()) continue; // skip empty line

                // A new cue starts at the first non-blank line after the signature or after a
                // blank separator.
                cue = new SubtitleCue();

                state = WebVttState.CUE_ID;

                // check if first line contains a timecode instead of a cue id
                // we skip timecodes and assume that the cue id is left empty
                if (textLine.length() >= 16 && (textLine.substring(13, 16).equals("-->")
                    || textLine.substring(10, 13).equals("-->"))) {
                    // keep processing for timecode
                } else {
                    // A line that is not a timecode is taken as the cue id, and the next line must
                    // then be the timecode.
                    cue.setId(textLine);
                    continue;
                }
            }

            // state == CUE_ID if the check above falls through

            if (state == WebVttState.CUE_ID) {
                // textLine contains time stamps

                if (textLine.length() >= 29 && textLine.substring(13, 16).equals("-->")) {
                    // Long form, e.g. "00:01:02.500 --> 00:01:04.000": start is characters 0 to 12
                    // and end 17 to 29; any cue settings after column 29 are ignored.
                    cue.setStartTime(parseTimestamp(textLine.substring(0, 12)));
                    cue.setEndTime(parseTimestamp(textLine.substring(17, 29)));
                } else if (textLine.length() >= 23 && textLine.substring(10, 13).equals("-->")) {
                    // Short form without hours, e.g. "01:02.500 --> 01:04.000": start is
                    // characters 0 to 9 and end 14 to 23.
                    cue.setStartTime(parseTimestamp(textLine.substring(0, 9)));
                    cue.setEndTime(parseTimestamp(textLine.substring(14, 23)));
                } else {
                    throw new Exception(String.format("Timecode textLine is badly formatted: %s", textLine));
                }

                state = WebVttState.CUE_TIMECODE;
            } else if (state == WebVttState.CUE_TIMECODE && textLine.isEmpty() && failOnEmptyCue) {
                // Only a blank line straight after the timecode counts as an empty cue; in lenient
                // mode the next branch adds it with no lines.
                throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s", cue.getStartTime()));
            } else if ((state == WebVttState.CUE_TIMECODE || state == WebVttState.CUE_TEXT) && textLine.isEmpty()) {
                // we've finished reading a cue text
                cue.setLines(splitCueLines(textLines.toString()));
                parsed.addCue(cue);
                // The text buffer is renewed per cue so lines never carry over into the next cue.
                textLines = new StringBuilder();

                state = WebVttState.EMPTY_LINE;
            } else if (state == WebVttState.CUE_TIMECODE || state == WebVttState.CUE_TEXT) {
                // text line contains cues text
                if (textLines.length() > 0) textLines.append("\n");
                textLines.append(textLine);
                state = WebVttState.CUE_TEXT;
            } else {
                // Reached, for example, by content before the signature.
                throw new Exception(String.format("Unexpected line: %s", textLine));
            }
        }
        // the last cue's text may end the file without a blank line after it
        if (state == WebVttState.CUE_TEXT) {
            // A cue whose file ends right after its timecode line is still in CUE_TIMECODE here
            // and is not added.
            cue.setLines(splitCueLines(textLines.toString()));
            parsed.addCue(cue);
        }

        return parsed;
    }

    /**
     * Walks the text character by character, ending a line at each newline and at the last
     * character; "<b>Hi</b>\nthere" gives ["Hi", "there"], since "<b>" is cut when complete and
     * "</b>" is cut by four on its '>'.
     */
    private List<String> splitCueLines(String cueText) {
        // split sections on '\n' or on WebVTT span start and span end syntaxes
        StringBuilder sb = new StringBuilder();
        List<String> lines = new ArrayList<String>();

        for (int i = 0; i < cueText.length(); i++) {
            char c = cueText.charAt(i);
            if (c != '\n') {
                sb.append(c);
            }

            // Holds up to the last three buffered characters, used both to spot a span opener and
            // to spot a closing tag ending in '>'.
            String last3Chars = sb.substring(Math.max(0, sb.length() - 3), sb.length());
            boolean isSpanStartStatement = last3Chars.equals("<b>") || last3Chars.equals("<u>")
                    || last3Chars.equals("<i>") || last3Chars.equals("<v ")
                    || last3Chars.equals("<c.") || last3Chars.equals("<c ");

            if (isSpanStartStatement) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 3));
            } else if (c == '>') {
                int truncateLength = 1;
                // A '/' three characters back marks a closing tag like "</i>", which is removed
                // whole; any other '>' removes only itself.
                if (last3Chars.charAt(0) == '/') truncateLength = 4;
                sb = new StringBuilder(sb.substring(0, sb.length() - truncateLength));
            } else if (c != '\n' && i < cueText.length() - 1) {
                // Plain characters before the last one only accumulate; nothing below needs to run
                // for them.
                continue;
            }

            // A newline always emits a line, even an empty one, while the final character emits
            // only non-empty text.
            if ((c == '\n' || sb.length() != 0) && (c == '\n' || i == cueText.length() - 1)) {
                lines.add(sb.toString());
                sb = new StringBuilder();
            }
        }

        return lines;
    }

    /**
     * Twelve characters means hh:mm:ss.mmm, anything else mm:ss.mmm; "01:02:03.450" gives 3600000
     * + 120000 + 3000 + 450 = 3723450 and "02:03.450" gives 120000 + 3000 + 450 = 123450.
     */
    private long parseTimestamp(String timestamp) throws Exception {
        try {
            if (timestamp.length() == 12) {
                return Long.parseLong(timestamp.substring(0, 2)) * 60 * 60 * 1000 +
                        Long.parseLong(timestamp.substring(3, 5)) * 60 * 1000 +
                        Long.parseLong(timestamp.substring(6, 8)) * 1000 +
                        Long.parseLong(timestamp.substring(9, 12));
            } else {
                return Long.parseLong(timestamp.substring(0, 2)) * 60 * 1000 +
                        Long.parseLong(timestamp.substring(3, 5)) * 1000 +
                        Long.parseLong(timestamp.substring(6, 9));
            }
        } catch (NumberFormatException e) {
            // Non-numeric fields are reported with the offending text; the NumberFormatException
            // is not attached as the cause.
            throw new Exception(String.format("Unable to parse time code: %s", timestamp));
        }
    }

    private static final String[] byteOrderMarks = new String[]{ "\ufeff" };
    public String stripByteOrderMark(String textLine) {
        for (String char_: byteOrderMarks) {
            if (textLine.startsWith(char_)) {
                // The mark is one UTF-16 unit, so dropping one character removes it.
                textLine = textLine.substring(1);
                break;
            }
        }

        return textLine;
    }

    /**
     * Tracks what the last line read was, deciding how the next line is treated.
     */
    private enum WebVttState {
        NONE, SIGNATURE, EMPTY_LINE, CUE_ID, CUE_TIMECODE, CUE_TEXT
    }
}
