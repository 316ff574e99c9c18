package barcode;

/**
 * What a scanner app sent back: the text read, its format, the raw bytes, the orientation and the
 * error correction level; the empty form stands for a cancelled scan.
 */
public class ScanResult {

	/**
	 * Every field may be null. A null contents is what the cancelled form carries, so check it
	 * before reading the rest.
	 */
	public final String contents;
	public final String formatName;
	/**
	 * Kept as given, not copied: later changes to the array show through.
	 */
	public final byte[] rawBytes;
	/**
	 * Boxed so that it can be null when no orientation came back.
	 */
	public final Integer orientation;
	public final String errorCorrectionLevel;


	/**
	 * Constructor for a cancelled scan: every field is null.
	 */
	public ScanResult() {
		this(null, null, null, null, null);
	}

	/**
	 * Constructor.
	 */
	public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
			String errorCorrectionLevel) {
		this.contents = contents;
		this.formatName = formatName;
		this.rawBytes = rawBytes;
		this.orientation = orientation;
		this.errorCorrectionLevel = errorCorrectionLevel;
	}
}
