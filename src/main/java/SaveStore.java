import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The game's record-store helper.
public class SaveStore {

	RecordStore recordStore = null;

	// Opens the named record store, creating it when missing
	public void open(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			// On failure recordStore keeps its old value, which is null if no store was open.
			e.printStackTrace();
		}
	}

	// Every record of the open store as a String
	public Vector readRecords() {
		Vector records = new Vector();
		try {
			// With no filter or comparator, every record is returned, in an order the store
			// chooses.
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			while (re.hasNextElement()) {
				// The bytes are decoded with the platform's default encoding.
				records.addElement(new String(re.nextRecord()));
			}
			re.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure, including a store that was never opened, this holds only the records
		// read so far.
		return records;
	}

	public void close() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
				// Cleared so that a second close does nothing.
				recordStore = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
