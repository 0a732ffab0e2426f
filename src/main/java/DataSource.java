/*
 * Abstracts fetching byte ranges of a remote file; the loader calls open, openRange, readHeaders,
 * then close for each range.
 */
import java.io.DataInputStream;
import java.io.IOException;

public interface DataSource {
	void open() throws IOException;
	abstract void close() throws IOException;
	abstract long getContentLength();
	/**
	 * The index picks which entry of the range list to request.
	 */
	abstract DataInputStream openRange(RangeList list, int index) throws IOException;
	abstract boolean readHeaders(DataInputStream stream) throws IOException;
}
