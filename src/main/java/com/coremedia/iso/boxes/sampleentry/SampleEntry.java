/*
 * Declares the contract for a sample entry. Such an entry is parsed from a data source with a
 * header, content size and parser, and written to a writable channel. It also holds a list of
 * nested items, a parent and a data reference index.
 */
package com.coremedia.iso.boxes.sampleentry;

import e.e.a.g.a;
import e.e.a.g.b;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public interface SampleEntry extends a, b {
    public void writeContainer(WritableByteChannel wbc) throws IOException;

    public void getBox(WritableByteChannel writableByteChannel) throws IOException;

    /**
     * The header buffer and contentSize describe the bytes to read from dataSource. The boxParser
     * argument is passed alongside them.
     */
    void parse(e.g.a.a dataSource, ByteBuffer header, long contentSize, e.e.a.b boxParser);

    long getSize();

    String getType();

    long getOffset();

    List<a> getBoxes();

    <T extends a> List<T> getBoxes(Class<T> cls);

    <T extends a> List<T> getBoxes(Class<T> cls, boolean b);

    public ByteBuffer getByteBuffer(long arg0, long arg1) throws IOException;

    void setDataReferenceIndex(int dataReferenceIndex);

    int getDataReferenceIndex();

    void setBoxes(List<a> boxes);

    void setParent(b parent);

    b getParent();
}
