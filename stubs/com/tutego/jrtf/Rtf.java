// Stand-in for the RTF writer's Rtf: builds a document from headers, formatting and sections and writes it as RTF text.
package com.tutego.jrtf;

import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * An RTF document: font and colour tables, document formatting and sections of paragraphs and
 * table rows. {@link #out(Appendable)} writes it as RTF 1 text (ASCII only).
 */
public class Rtf {

    private final List<RtfHeader> mHeaders = new ArrayList<>();
    private final List<RtfDocfmt> mFormatting = new ArrayList<>();
    private final List<List<RtfPara>> mSections = new ArrayList<>();

    private Rtf() {
    }

    public static Rtf rtf() {
        return new Rtf();
    }

    public Rtf header(RtfHeader... headers) {
        return header(Arrays.asList(headers));
    }

    public Rtf header(Collection<RtfHeader> headers) {
        mHeaders.addAll(headers);
        return this;
    }

    public Rtf documentFormatting(Collection<RtfDocfmt> formatting) {
        mFormatting.addAll(formatting);
        return this;
    }

    /** Adds a section; sections follow each other without a page break. */
    public Rtf section(Collection<? extends RtfPara> paragraphs) {
        mSections.add(new ArrayList<RtfPara>(paragraphs));
        return this;
    }

    /** Writes the document, then flushes the target if it can be flushed. */
    public void out(Appendable out) throws IOException {
        TreeMap<Integer, String> fonts = new TreeMap<>();
        TreeMap<Integer, String> colors = new TreeMap<>();
        for (RtfHeader header : mHeaders) {
            (header.mFont ? fonts : colors).put(header.mIndex, header.mEntry);
        }
        if (!fonts.containsKey(0)) {
            fonts.put(0, "\\f0\\fnil Times New Roman");
        }
        out.append("{\\rtf1\\ansi\\deff0\\uc1\n{\\fonttbl");
        for (String font : fonts.values()) {
            out.append('{').append(font).append(";}");
        }
        out.append("}\n");
        if (!colors.isEmpty()) {
            out.append("{\\colortbl");
            for (int i = 0; i <= colors.lastKey(); i++) {
                String color = colors.get(i);
                out.append(color != null ? color : "").append(';');
            }
            out.append("}\n");
        }
        for (RtfDocfmt formatting : mFormatting) {
            out.append(formatting.rtf());
        }
        out.append('\n');
        for (int i = 0; i < mSections.size(); i++) {
            if (i > 0) {
                out.append("\\sect");
            }
            out.append("\\sectd\\sbknone\n");
            for (RtfPara paragraph : mSections.get(i)) {
                out.append(paragraph.rtf());
            }
        }
        out.append("}\n");
        if (out instanceof Flushable) {
            ((Flushable) out).flush();
        }
    }
}
