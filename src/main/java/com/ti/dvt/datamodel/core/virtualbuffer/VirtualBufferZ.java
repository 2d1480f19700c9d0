package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IDataField;

import java.util.ArrayList;

public class VirtualBufferZ extends VirtualBuffer {
	public VirtualBufferZ() {
		super();
	}

	@Override
	public void processDiscontinuity(String msg) {
		super.processDiscontinuity(msg);
		processDiscontinuityChildZ(msg);
	}

	@Override
	synchronized public void processInput(IDataField[] data) {
		super.processInput(data);
		processInputChildZ(data);
	}

	@Override
	public synchronized void clear() {
		super.clear();
		resetWatermarkCache();
		if (childZ != null) {
			childZ.clear();
		}
		setChildZ(null);
	}

	VirtualBufferZ parentZ = null;
	VirtualBufferZ childZ = null;

	VirtualBufferZ getChildZ() {
		return childZ;
	}

	private void setChildZ(VirtualBufferZ childZ) {
		if (childZ == null) {
			if (this.childZ != null) {
				// Detaches the whole chain below level by level without clearing it.
				this.childZ.setChildZ(null); // recursive call.
			}
			this.childZ = null;
			return;
		}
		if (this.childZ != null) {
			this.childZ.clear();
		}
		this.childZ = childZ;
		try {
			childZ.parentZ = this;
			childZ.setName(getName() + ".z");
			childZ.setZoomLevel(zoomLevel);
			childZ.configure(model);
			childZ.configure(getFormat());
			for (VirtualBufferZ.Watermark w : watermarks) {
				// Created through childZ so field lookups use the child's format and fetch checks
				// the child's zoomLevel. Caches and count are not copied, and a watermark added
				// later reaches no existing child.
				VirtualBufferZ.Watermark childWatermark = childZ.new Watermark(w.name);
				childWatermark.copy(w);
				childZ.watermarks.add(childWatermark);
			}
		} catch (DataModel.ConfigurationException e) {
			// this should never happen since we reuse the same configuration.
			assert false;
		}
	}

	void createChildZ() {
		if (zoomLevel <= 0) {
			return;
		}

		setChildZ(null);
		VirtualBufferZ newChildZ = new VirtualBufferZ();
		setChildZ(newChildZ);
	}

	/**
	 * Convenience method for this request: - the analysiss in the UI renders an
	 * intensity plot with 512 entries, for a virtual buffer of size 20,000
	 * elements. - the region-of-interest of the analysis is 40, so each pixel
	 * in the UI plot represents 40 items in the virtual buffer:
	 * 40/20000*512=1024. - this request goes out for records 100 through 200.
	 * 
	 * @param iRecord
	 * @param buffer
	 * @param start
	 *            == 100
	 * @param end
	 *            == 200
	 * @param count
	 *            == 1024 (could be 1025 or other similar values)
	 */

	public void getRecordWithROIRangeCount(int iRecord, IDataField[] buffer,
			int start, int end, int count) {

		int thisCount = count();
		int range = end - start;
		double scale = 0;
		assert range >= 0;
		if (thisCount > 0) {
			scale = (double) range / (double) thisCount;
		}

		// Delegate only while the child's records, scaled by this level's range-to-record ratio,
		// still give at least count points. Example: range 100 over 20000 records is scale 0.005;
		// a child of 5000 records yields 25, below count 1024, so this level answers.
		if (childZ == null || (childZ.count() * scale) < count) {
			// with child z, there aren't enough data points to satisfy the
			// request. Satisfy the request from this virtual buffer.
			// make sure there's enough data to satisfy the request. The caller
			// is responsible for asking for fetching data that is available.
			// IT could be possible that empty records are returned for data not
			// yet available.
			getRecord(iRecord, buffer);
			if (this.parentZ != null) {
				for (Watermark wm : watermarks) {

					double bandMin = Double.MAX_VALUE;
					double bandMax = -Double.MAX_VALUE;

					// Integer division: range 200 over count 50 gives 4, so for iRecord 10 cache
					// entries 5 through 9 are merged; a range smaller than count gives 0, leaving
					// only entry iRecord - 1.
					int recordsPerPoint = (range / count);
					// entry k of the caches belongs to this level's record k + 1
					int firstEntry = iRecord - 1 - recordsPerPoint;
					if (firstEntry < 0) {
						firstEntry = 0;
					}
					int lastEntry = iRecord - 1;
					if (lastEntry >= wm.minCache.size()) {
						// this request came too early, not satisfiable
						lastEntry = wm.minCache.size() - 1;
					}

					if (firstEntry > lastEntry) {
						// no entry applies: the record keeps the band it was read with
						continue;
					}
					for (int i = firstEntry; i <= lastEntry; i++) {
						bandMin = Math.min(bandMin, (wm.minCache.get(i)));
						bandMax = Math.max(bandMax, (wm.maxCache.get(i)));
					}
					((FloatingPoint) buffer[wm.idxMin]).assign(bandMin);
					((FloatingPoint) buffer[wm.idxMax]).assign(bandMax);
				}
			}
		} else {
			// satisfy the request from childZ with a scale that matches this
			// virtual buffer with the child new min and max values:
			iRecord = iRecord / zoomLevel;
			start = start / zoomLevel;
			end = end / zoomLevel;

			// Indices were divided by zoomLevel because child record j arrives when this level
			// holds j * zoomLevel records; with zoomLevel 4, record 7 maps to child record 1. The
			// child repeats the test, so the request descends until a level is too sparse.
			childZ.getRecordWithROIRangeCount(iRecord, buffer, start, end, count);
		}
	}

	int zoomLevel = 0;

	int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		if (zoomLevel <= 0) {
			setChildZ(null);
		}
	}

	void processInputChildZ(IDataField[] data) {
		if (zoomLevel <= 0) {
			return;
		}

		int recCount = count();
		// The child is created when the second record arrives and receives record 0 directly,
		// without a watermark fetch; this is why child cache entry k belongs to child record k +
		// 1.
		if (recCount == 2) {
			createChildZ();
			pushRecordChildZ(0);
		}
		if (childZ == null) {
			return;
		}
		// The child's watermarks accumulate every record of this level and are emptied at each
		// push, so one child window spans about zoomLevel records.
		childZ.updateWatermarks(data);
		if (this.parentZ == null) {
			updateWatermarks(data);
		}
		// The count includes this record: with zoomLevel 4, counts 4, 8 and 12 go down, their _lo
		// and _hi fields first overwritten with the child's accumulated min and max.
		int mod = recCount % zoomLevel;
		if (mod == 0) {
			childZ.fetchWatermarks(data);
			childZ.processInput(data);
		}
	}

	void pushRecordChildZ(int index)
	{
	    if(index < 0 || index >= count())
	        return;
		try {
			IDataField[] buffer = fmt.createRecord();
			getRecord(index, buffer);
			childZ.processInput(buffer);
		} catch (IllegalAccessException e) {
			assert false;
		} catch (InstantiationException e) {
			assert false;
		}
	}

	void processDiscontinuityChildZ(String msg) {
		if (zoomLevel <= 0) {
			return;
		}
		// With at least zoomLevel records, the last record before the break is passed down to
		// coarser levels.
		if (childZ == null || count() < zoomLevel) {
			return;
		}
		pushRecordChildZ(count() - 1);
	}

	ArrayList<Watermark> watermarks = new ArrayList<Watermark>();

	static String suffixMin = "_lo";
	static String suffixMax = "_hi";

	private class Watermark {
		String name = null;
		String nameMax = null;
		String nameMin = null;

		int idx = -1;
		int idxMin = -1;
		int idxMax = -1;

		double max = Double.NaN;
		double min = Double.NaN;
		long count = 0;
		ArrayList<Double> minCache = new ArrayList<Double>(2000);
		ArrayList<Double> maxCache = new ArrayList<Double>(2000);

		Watermark(String name) {
			this.name = name;
			try {
				idx = fmt.findField(name);
				nameMin = name + suffixMin;
				idxMin = fmt.findField(nameMin);
				nameMax = name + suffixMax;
				idxMax = fmt.findField(nameMax);
			} catch (NoSuchFieldException e) {
				idx = -1;
				idxMin = -1;
				idxMax = -1;
				assert false;
			}
		}

		void copy(Watermark src) {
			this.idx = src.idx;
			this.idxMin = src.idxMin;
			this.idxMax = src.idxMax;
			this.min = src.min;
			this.max = src.max;
		}

		void fetch(IDataField[] data) {
			// A single accumulated record is the window opened when the child was created; nothing
			// is written or cached and accumulation continues into the next window.
			if (count == 1) {
				return;
			}
			assert (count == zoomLevel || count == zoomLevel + 1 || count == zoomLevel - 1);
			if (idxMin >= 0) {
				((FloatingPoint) data[idxMin]).assign(min);
				minCache.add(min);
				assert !Double.isNaN(min);
			}
			if (idxMax >= 0) {
				((FloatingPoint) data[idxMax]).assign(max);
				maxCache.add(max);
				assert !Double.isNaN(max);
			}
			reset();
		}

		void update(IDataField[] data)

		{
			// Counted even for invalid or NaN values, so the window length stays in step with
			// zoomLevel.
			count++;
			FloatingPoint field = (FloatingPoint) data[idx];
			if (!field.isValidNumber()) {
				return;
			}
			double dval = field.doubleValue();
			if (!Double.isNaN(dval)) {
				if (Double.isNaN(min)) {
					min = dval;
				} else if (dval < min) {
					min = dval;
				}
				if (Double.isNaN(max)) {
					max = dval;
				} else if (dval > max) {
					max = dval;
				}
			}
		}

		void reset() {
			min = Double.NaN;
			max = Double.NaN;
			count = 0;
		}

		void resetCache() {
			minCache.clear();
			maxCache.clear();
			reset();
		}
	}

	int indexOfWatermark(String name) {
		int idx = -1;
		for (Watermark watermark : watermarks) {
			if (watermark.name.equals(name)) {
				idx = watermarks.indexOf(watermark);
				break;
			}
		}
		return idx;
	}

	public int addWatermark(String field) {
		int idx = -1;
		assert (this.parentZ == null); // watermark can only be set on the
										// lowest zoom level
		if (this.parentZ != null) {
			return -1;
		}
		// An existing name returns its index; a new one needs a FloatingPoint field plus fields
		// named with _lo and _hi, otherwise -1.
		idx = indexOfWatermark(field);
		if (idx >= 0) {
			return idx;
		}

		try {
			Class<IDataField> df = fmt.fieldType(fmt.findField(field));
			if (FloatingPoint.class.isAssignableFrom(df)) {
				Watermark newWatermark = new Watermark(field);
				if (newWatermark.idx >= 0 && newWatermark.idxMin >= 0
						&& newWatermark.idxMax >= 0) {
					watermarks.add(newWatermark);
					idx = watermarks.indexOf(newWatermark);
				}
			}
		} catch (NoSuchFieldException e) {
			idx = -1;
			assert false;
		}
		return idx;
	}

	private void fetchWatermarks(IDataField[] data) {
		for (Watermark watermark : watermarks) {
			watermark.fetch(data);
		}
	}

	private void updateWatermarks(IDataField[] data) {
		for (Watermark watermark : watermarks) {
			watermark.update(data);
		}
	}

	private void resetWatermarkCache() {
		for (Watermark watermark : watermarks) {
			watermark.resetCache();
		}
	}
}
