/*
 * Collects bytes from repeated writes in a backing array that grows on demand; toByteArray returns
 * a copy sized to exactly the bytes written.
 */
package app.device.compat;

public final class GrowableByteBuffer {
	
	private byte[] buffer;
	private int length;
		
	public GrowableByteBuffer(final int initialSize) {
		if (initialSize < 0) {
			throw new IllegalArgumentException("Buffer capacity may not be negative");
		}
		this.buffer = new byte[initialSize];
	}
	
	private void growCapacity(final int requiredSize){
		// Capacity at least doubles: with capacity 4 and 3 bytes stored, writing 10 bytes needs
		// 13, and max(8, 13) gives 13. A zero-capacity buffer grows straight to the required size.
		byte[] newBuffer = new byte[Math.max(buffer.length << 1, requiredSize)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}
	
	public void write(final byte[] source, final int start, final int count) {
		if (source == null) {
			return;
		}
		// The start + count < 0 test catches int overflow of the sum.
		if (start < 0 || start > source.length || count < 0 || (start + count < 0) || (start + count > source.length)) {
			throw new IndexOutOfBoundsException();
		}
		if (count == 0) {
			return;
		}
		int newLength = length + count;
		if(newLength > buffer.length){
			growCapacity(newLength);
		}
		System.arraycopy(source, start, buffer, length, count);
		length = newLength;
	}
		
	public byte[] toByteArray() {		
		byte[] data = new byte[length];
		if (length > 0) {
			System.arraycopy(buffer, 0, data, 0, length);
		}
		return data;
	}

}
