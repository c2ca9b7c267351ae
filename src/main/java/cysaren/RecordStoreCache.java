/*
 * Keeps keyed byte records in one MIDP RecordStore, where each record begins with its key as a
 * string read by ByteReader. save overwrites the first record whose trimmed key matches; otherwise
 * it reuses the first empty record or appends a new one. read and clearRecord find records by key
 * and take the last match. Clearing writes an empty record instead of deleting it, so record IDs
 * stay fixed and the slot can be reused. A write that leaves the store above 128 KB causes the
 * whole store to be deleted and recreated empty.
 */
package cysaren;

import javax.microedition.rms.RecordStore;

/**
 * 本地RMS存储管理类
 * 
 * 支持记录的增删改查和存储空间管理，带有自动清空机制防止超出大小限制
 */
public final class RecordStoreCache {
	private static int maxSize = 128 * 1024;
	private String storeName;
	private RecordStore recordStore;

	protected RecordStoreCache() {
		this.storeName = "emstock";
		this.recordStore = null;
		try {
			// An existing store is opened as is; otherwise one is created. Any failure leaves
			// recordStore null, and then save returns false and read returns null.
			if (exists()) {
				this.recordStore = RecordStore.openRecordStore(this.storeName, false);
			} else {
				this.recordStore = RecordStore.openRecordStore(this.storeName, true);
				if (this.recordStore.getSize() > maxSize) {
					RecordStore.deleteRecordStore(this.storeName);
					this.recordStore = null;
					this.recordStore = RecordStore.openRecordStore(this.storeName, true);
				}
			}
		} catch (Exception ignored) {
		}
	}

	private RecordStoreCache(String name) {
		this.storeName = name;
		this.recordStore = null;
		try {
			if (exists()) {
				this.recordStore = RecordStore.openRecordStore(this.storeName, false);
			} else {
				this.recordStore = RecordStore.openRecordStore(this.storeName, true);
				if (this.recordStore.getSize() > maxSize) {
					RecordStore.deleteRecordStore(this.storeName);
					this.recordStore = null;
					this.recordStore = RecordStore.openRecordStore(this.storeName, true);
				}
			}
		} catch (Exception ignored) {
		}
	}

	public static RecordStoreCache create(String name) {
		return new RecordStoreCache(name);
	}

	public final boolean save(String key, byte[] data) {
		if (this.recordStore == null || data == null || key == null) return false;
		return writeRecord(this.recordStore, key, data);
	}

	private boolean writeRecord(RecordStore store, String key, byte[] data) {
		if (key == null || store == null || data == null) return false;
		try {
			int recordIndex = 0;
			int emptyIndex = 0;
			int numRecords = store.getNumRecords();
			for (int i = 1; i <= numRecords; i++) {
				// getRecord returns null for a zero-length record, which is how records emptied by
				// clearRecord are recognized.
				byte[] existing = store.getRecord(i);
				// The first empty (cleared) record is kept for the data in case no record holds
				// the key.
				if (existing == null) {
					if (emptyIndex == 0) {
						emptyIndex = i;
					}
				} else {
					ByteReader reader = new ByteReader("", existing);
					// Both keys are trimmed, so " AB" and "AB " match. The saved data must itself
					// start with its key, or later lookups cannot find it.
					String recordKey = reader.readString().trim();
					if (recordKey.equals(key.trim())) {
						recordIndex = i;
						store.setRecord(i, data, 0, data.length);
						break;
					}
				}
			}
			// Zero means no record holds the key: the data takes the empty slot, or a new record.
			if (recordIndex == 0 && emptyIndex > 0) {
				store.setRecord(emptyIndex, data, 0, data.length);
			} else if (recordIndex == 0) {
				store.addRecord(data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// The finally block runs after success or failure, even once true has been
				// returned.
				if (store.getSize() > maxSize) {
					String name = store.getName();
					// An open store cannot be deleted: it is closed first, and opened again
					// whether or not the delete succeeds.
					store.closeRecordStore();
					try {
						RecordStore.deleteRecordStore(name);
					} finally {
						this.recordStore = RecordStore.openRecordStore(name, true);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns the last matching ID, or -1 when nothing matches; empty (cleared) records are skipped,
	 * and any read error stops the scan and keeps whatever was found so far.
	 */
	private static int findRecordIndex(RecordStore store, String key) {
		int result = -1;
		try {
			int numRecords = store.getNumRecords();
			for (int i = 1; i <= numRecords; i++) {
				byte[] data = store.getRecord(i);
				if (data == null) {
					continue;
				}
				ByteReader reader = new ByteReader("", data);
				String recordKey = reader.readString().trim();
				// There is no break, so when keys repeat, the highest matching ID wins.
				if (recordKey.equals(key.trim())) {
					result = i;
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	private boolean exists() {
		return recordStoreExists(this.storeName);
	}

	protected static boolean recordStoreExists(String name) {
		if (name == null || name.length() == 0) return false;
		boolean result = false;
		String[] stores;
		// listRecordStores returns null when the suite has no stores.
		if ((stores = RecordStore.listRecordStores()) == null || stores.length == 0) return false;
		if (name == null) return false;

		for (int i = 0; i < stores.length; i++) {
			if (name.equals(stores[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	private byte[] readRecord(RecordStore store, String key) {
		if (key == null || store == null) return null;
		byte[] result = null;
		int index;
		if ((index = findRecordIndex(store, key)) >= 0) {
			try {
				result = store.getRecord(index);
			} catch (Exception ignored) {
				result = null;
			}
		}
		return result;
	}

	public final byte[] read(String key) {
		if (key == null || this.recordStore == null) return null;
		byte[] result;
		result = readRecord(this.recordStore, key);
		return result;
	}

	public final void clearRecord(String name) {
		RecordStore store;
		if (name == null || name.length() == 0) return;
		if ((store = this.recordStore) == null) return;

		if (name == null || name.length() == 0 || store == null) return;
		int index = findRecordIndex(store, name);
		try {
			// Record IDs start at 1, so the -1 "not found" result is skipped here.
			if (index > 0) {
				// A zero-length record keeps its ID, and writeRecord later reuses it as the first
				// empty slot.
				byte[] empty = new byte[0];
				store.setRecord(index, empty, 0, empty.length);
			}
		} catch (Exception ignored) {
		}
	}

	public final void close() {
		RecordStore currentRecordStore = this.recordStore;
		// After close, recordStore is null, so save returns false and read returns null.
		if (this.storeName != null) {
			this.storeName = null;
		}
		if (currentRecordStore != null) {
			try {
				if (this.recordStore.equals(currentRecordStore)) {
					this.recordStore.closeRecordStore();
					this.recordStore = null;
				} else {
					currentRecordStore.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}

	public static void deleteStore(String name) {
		// MIDP refuses to delete a store that is still open; that exception is ignored here.
		if (recordStoreExists(name)) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}
		}
	}
}
