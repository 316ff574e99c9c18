// Stand-in for the map library: a map file, of which only the header's bounding box is read.
package mapfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import model.BoundingBox;

public class MapFile {
	public static final String MAGIC = "mapsforge binary OSM";

	public final BoundingBox boundingBox;

	/**
	 * Header, big-endian: magic, remaining header size (int), file version (int), file size
	 * (long), creation date (long), then minLat, minLon, maxLat, maxLon (int, microdegrees).
	 */
	public MapFile(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] magic = new byte[MAGIC.length()];
			in.readFully(magic);
			if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
				throw new IOException("not a map file: " + file);
			}
			// The library checks the header size and file version; this stub reads both and checks
			// neither.
			in.readInt();
			in.readInt();
			in.readLong();
			in.readLong();
			double minLat = in.readInt() / 1e6;
			double minLon = in.readInt() / 1e6;
			double maxLat = in.readInt() / 1e6;
			double maxLon = in.readInt() / 1e6;
			this.boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);
		}
	}

	public BoundingBox boundingBox() {
		return this.boundingBox;
	}
}
