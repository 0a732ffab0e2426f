/*
 * Groups chunks into runs of contiguous inclusive byte ranges, keeping each run's span and its
 * chunks in byte order. spans and chunkLists are parallel, so index i names the same run in both.
 */
import java.util.Vector;

class RangeList {

    public RangeList() {
        spans = new Vector();
        chunkLists = new Vector();
    }

    /**
     * A chunk ending just before a run's start is prepended, and one starting just after a run's
     * end is appended. For example, with run 100–199, chunk 0–99 makes it 0–199. Only the first
     * adjoining run found grows, and any other chunk, including an overlapping one, starts a new
     * run.
     */
    public synchronized void addChunk(long start, long end, TileEntry chunk) {
        boolean foundExisting = false;
        for(int loop = 0; loop < spans.size(); loop++) {
            ByteRange range = (ByteRange)spans.elementAt(loop);
            if(range.start == end + 1L) {
                range.start = start;
                foundExisting = true;
                ((Vector)chunkLists.elementAt(loop)).insertElementAt(chunk, 0);
                break;
            }
            if(range.end == start - 1L) {
                range.end = end;
                foundExisting = true;
                ((Vector)chunkLists.elementAt(loop)).addElement(chunk);
                break;
            }
        }

        if(!foundExisting) {
            ByteRange range = new ByteRange(start, end);
            spans.addElement(range);
            Vector thisChunkList = new Vector();
            thisChunkList.addElement(chunk);
            chunkLists.addElement(thisChunkList);
        }
    }

    public synchronized void clear() {
        spans.removeAllElements();
        chunkLists.removeAllElements();
    }

    public synchronized int size() {
        return spans.size();
    }

    public synchronized long getStart(int idx) {
        return ((ByteRange)spans.elementAt(idx)).start;
    }

    public synchronized long getEnd(int idx) {
        return ((ByteRange)spans.elementAt(idx)).end;
    }

    public synchronized Vector getChunks(int idx) {
        return (Vector)chunkLists.elementAt(idx);
    }

    private Vector spans;
    private Vector chunkLists;
}
