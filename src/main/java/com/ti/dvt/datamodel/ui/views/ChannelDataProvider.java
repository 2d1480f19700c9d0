/*
 * Connects record buffers to view data listeners: registerListener creates or reuses one
 * ChannelDecoratorAdapter per listener, subscribes it to the buffer's format, update, reset and
 * discontinuity events, and keeps it in a listener map until unregisterListener disposes it. Each
 * adapter passes events on to its listener and, along the way, keeps indexes the view can query:
 * record positions per channel value, record ranges per X-axis time, and running min/max per
 * numeric field or channel. Which indexes are built is decided by view properties read in
 * initializePropertyValues, which configures nothing until both a property source and a channel
 * descriptor are known. rebuildIndex replays the buffer through the same update path after a
 * filter/sort change or when an adapter is reused.
 */
package com.ti.dvt.datamodel.ui.views;

import com.ti.dvt.datamodel.core.CircularBuffer;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.ui.Utils;
import com.ti.dvt.ui.views.IDataDecorator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * This class retrieves records from IBuffer and sends them to the registered data listeners.
 * 
 */
public class ChannelDataProvider extends DataProvider {
	/**
	 * One adapter per listener. The map is created lazily by addListenerAdapter. Registering the
	 * same listener again disposes the old adapter and replaces its entry.
	 */
	private HashMap<IDataListener, ChannelDecoratorAdapter> listenerMap;

	/**
	 * Per-listener adapter that receives buffer events, keeps the channel, time and min/max
	 * indexes current and then passes each event on to its listener. The index maps live in this
	 * object, so disposing or resetting it discards them.
	 */
	class ChannelDecoratorAdapter extends DataProvider.DataDecoratorAdapter implements IBuffer.INewFormatEvent, IBuffer.IUpdateEvent, IBuffer.IResetEvent, IBuffer.IDiscontinuityEvent {
		IBuffer buffer;
		IDataListener dataListener;

		IChannelDescriptor fmt; // saved descriptor
		IPropertySource properties; // the view's properties
		
		/**
		 * Constructor.
		 * @param buf IBuffer
		 * @param listener IDataListener
		 */
		ChannelDecoratorAdapter(IBuffer buf, IDataListener listener) {
			super();
			roi = new ROI();
			buffer = buf;
			dataListener = listener;
		}

		/**
		 * Used by createDecorator. Buffer and listener stay null until registerListener assigns
		 * them, so until then onUpdate returns early and rebuildIndex does nothing.
		 */
		ChannelDecoratorAdapter() {
			super();
			roi = new ROI();
		}
		
		@Override
		public void onNewFormat(IChannelDescriptor fmt) {
			// The descriptor is stored before reconfiguring because doNewFormat and
			// initializePropertyValues read fmt. A null descriptor skips reconfiguration but is
			// still passed to the listener, wrapped in a DataFormatAdapter.
			this.fmt = fmt;
			
			if (fmt != null)
				doNewFormat();

			if (dataListener != null)
				dataListener.onNewFormat(new DataFormatAdapter(fmt));
		}

		
		
		@Override
		public void onUpdate(Object ref, int iRecord, int hint) {
			// Without a listener nothing is indexed either, so updates are ignored after dispose
			// or before an adapter is bound.
			if (dataListener == null)
				return;
			
			boolean recordsBlockMode = false; 
			int recordsPerBlock = 1;
			
			// Block mode applies only to a CircularBuffer; any other buffer treats each update as
			// a single record.
			if (getBuffer() instanceof CircularBuffer)
			{				
				recordsBlockMode = ((CircularBuffer)getBuffer()).getRecordsBlockMode(); 
				recordsPerBlock = ((CircularBuffer)getBuffer()).getRecordsPerBlock();
			}


			// hint 2 adds a record to the indexes, hint 3 removes it
			if (autodiscoverChannel!=null && autodiscoverChannel) {
				// A null key means channel indexing is off or the record has no usable channel
				// value; then no channel, time or min/max entry changes for this update.
				String key = autoDiscoverChannels(ref);
				if (key != null) {
					Long time = timeValue(ref);

					// In block mode the min/max pass rereads records iRecord up to but not
					// including iRecord+recordsPerBlock from the buffer; for example iRecord 8
					// with 4 per block covers records 8 to 11.
					if (hint == 2) {
						insert(key,iRecord, ref);
						if (!alreadySorted)
							insert(time, iRecord);
						if (calculateMinMax) 
							if (!recordsBlockMode)
								insert(ref);
							else
								insert(iRecord,iRecord+recordsPerBlock);
					} else if (hint == 3) {
						delete(key,iRecord);
						if (!alreadySorted)
							delete(time, iRecord);
					}
				}
			} else if (hint == 2 && calculateMinMax) {
				// Here the block is the preceding one, iRecord-recordsPerBlock up to but not
				// including iRecord; for example iRecord 12 with 4 per block covers records 8 to
				// 11.
				if (!recordsBlockMode)
					insert(ref);
				else
					insert(iRecord - recordsPerBlock,iRecord);
			}
				
			// The listener is notified after the indexes have been adjusted, so it can read them
			// during its callback.
			dataListener.onUpdate(ref, iRecord, hint);
		}

		/**
		 * Folds each valid Numeric field of one record into minMaxInfos under the field's name;
		 * null, non-numeric or invalid fields are skipped. Only fmt.fieldCount() entries are read,
		 * so the array must be at least that long. Example: values 3, 7 then -1 for one field
		 * leave min -1 and max 7.
		 */
		private void insert(Object ref) {
			if ((fmt == null) || (ref == null) || (!(ref instanceof IDataField[])))
				return;

			IDataField[] record = (IDataField[]) ref;
			int count = fmt.fieldCount();
			for (int i = 0; i < count; i++) {
				if ((record[i] != null) && (record[i] instanceof Numeric) && ((Numeric) record[i]).isValidNumber()) {
					double value = ((Numeric) record[i]).doubleValue();
					String name = fmt.fieldName(i);
					
					if (minMaxInfos.containsKey(name)) {
						MinMaxInfo minmax = minMaxInfos.get(name);
						minmax.max = Math.max(minmax.max, value);
						minmax.min = Math.min(minmax.min, value);
					} else {
						MinMaxInfo minmax = new MinMaxInfo();
						minmax.min = value;
						minmax.max = value;
						minMaxInfos.put(name, minmax);
					}
				}
			}
		}
		
		/**
		 * Reads each record into one scratch record from fmt.createRecord and folds it into
		 * min/max. A record whose read or fold throws is skipped; failing to create the scratch
		 * record skips the whole range.
		 */
		private void insert(int startRecord, int endRecord) {
			if ((fmt == null) || (buffer == null))
				return;

			IDataField[] rec = null;
			try {
				rec = fmt.createRecord();
				for (int i=startRecord; i<endRecord; i++) {
					try {
						buffer.getRecord(i, rec);
						insert(rec);
					} catch (Exception e){};
				}
			} catch (IllegalAccessException | InstantiationException e) {
				
			}
		}
		
		/**
		 * Keeps, for each X time, the lo..hi range of record positions a lookup by that time must
		 * cover. Circular buffers and records without an X value are not indexed.
		 */
		private void insert(Long time, int iRecord) {
			if (getBuffer() instanceof CircularBuffer)
				return;
			
			if (time == null)
				return;
				
			if (timeIndex.containsKey(time)) {
				TimeIndexInfo timeIndexInfo = timeIndex.get(time);
				timeIndexInfo.lo = Math.min(timeIndexInfo.lo, iRecord);
				timeIndexInfo.hi = Math.max(timeIndexInfo.hi, iRecord);
			} else {
				TimeIndexInfo timeIndexInfo = new TimeIndexInfo();
				timeIndexInfo.lo = iRecord;
				timeIndexInfo.hi = iRecord;
				timeIndex.put(time, timeIndexInfo);
			}
			
			// Widen the record range of every later time to include iRecord,
			// then lower the lo of this time to the lo of the next later time
			SortedMap<Long, TimeIndexInfo> largerTimes = timeIndex.tailMap(time);
			// Trace: with 10->{0,0} and 20->{1,1}, inserting time 15 at record 2 creates
			// 15->{2,2}; 20 widens to {1,2} and, as the first later time, pulls 15's lo down to 1,
			// giving 15->{1,2}. tailMap is a view, so the entries changed here are the map's own.
			if (largerTimes.size()>1) {
				TimeIndexInfo timeIndexInfo = null;
				boolean first = true;
				int lo = largerTimes.get(time).lo;
				for (Long largerTime : largerTimes.keySet()) {
					if (largerTime.equals(time))
						continue;

					timeIndexInfo = timeIndex.get(largerTime);
					timeIndexInfo.lo = Math.min(timeIndexInfo.lo, iRecord);
					timeIndexInfo.hi = Math.max(timeIndexInfo.hi, iRecord);
					if (first)
						lo = Math.min(lo, timeIndexInfo.lo);

					first = false;
				}
				timeIndexInfo = largerTimes.get(time);
				if (timeIndexInfo!=null) {
					timeIndexInfo.lo = lo;
					timeIndex.put(time, timeIndexInfo);
				}
			}
		}
		
		/**
		 * Appends the record position to its channel's list in arrival order, without checking for
		 * duplicates. When a state field is configured, the state value is also folded into
		 * minMaxInfos under the channel key, so that map holds both field names and channel keys.
		 */
		private void insert(String key, int iRecord, Object rec) {
			if (key == null) return;
			
			if (bufferIndex.containsKey(key)) {
				ArrayList<Integer> indexArray = bufferIndex.get(key);
				indexArray.add(iRecord);
			} else {
				ArrayList<Integer> indexArray = new ArrayList<Integer>();
				indexArray.add(iRecord);
				bufferIndex.put(key, indexArray);
			}
			
			if (autodiscoverStateFieldIndex == -1)
				return;

			IDataField[] record = (IDataField[]) rec;			
			if (record[autodiscoverStateFieldIndex] == null) return;
			
			// A Numeric state is used directly and invalid numbers are rejected; any other field
			// is parsed from its text, so "4" gives 4.0, and text that does not parse leaves
			// min/max unchanged.
			double value = 0.0;
			if (record[autodiscoverStateFieldIndex] instanceof Numeric) {
				if (!((Numeric) record[autodiscoverStateFieldIndex]).isValidNumber())
					return;
				value = ((Numeric) record[autodiscoverStateFieldIndex]).doubleValue();
			}
			else {
				try {
				value = Double.valueOf(record[autodiscoverStateFieldIndex].toString());
				} catch (Exception e) {
					return;
				}
			}
				
			if (minMaxInfos.containsKey(key)) {
				MinMaxInfo minmax = minMaxInfos.get(key);
				minmax.max = Math.max(minmax.max, value);
				minmax.min = Math.min(minmax.min, value);
			} else {
				MinMaxInfo minmax = new MinMaxInfo();
				minmax.min = value;
				minmax.max = value;
				minMaxInfos.put(key, minmax);
			}
			
		}
		
		/**
		 * Narrows the time range instead of rescanning: a range that is exactly this record is
		 * dropped, a record at one end collapses the range to the other end (lo 3, hi 7, deleting
		 * 3 gives 7..7), and a record strictly inside leaves the range as it is.
		 */
		private void delete(Long time, int iRecord) {
			if (getBuffer() instanceof CircularBuffer)
				return;
			
			if (time == null)
				return;
			
			if (!timeIndex.containsKey(time))
				return;
			
			
			TimeIndexInfo timeIndexInfo = timeIndex.get(time);
			
			if ((timeIndexInfo.lo == iRecord) && (timeIndexInfo.hi == iRecord))
				timeIndex.remove(time);
			
			if ((timeIndexInfo.lo != iRecord) && (timeIndexInfo.hi != iRecord))
				return;
			
			if (timeIndexInfo.lo == iRecord)
				timeIndexInfo.lo = timeIndexInfo.hi;
			if (timeIndexInfo.hi == iRecord)
				timeIndexInfo.hi = timeIndexInfo.lo;
		}
		
		/**
		 * Removes the first occurrence of the position from the channel's list. A list holding
		 * only that position removes the key entirely; a position not found leaves the list
		 * unchanged.
		 */
		private void delete(String key, int iRecord) {
			if ((key == null) || (iRecord == -1))
				return;
			
			if (!bufferIndex.containsKey(key))
				return;
			
			ArrayList<Integer> indexArray = bufferIndex.get(key);
			
			if ((indexArray.size() != 1) || (indexArray.get(0) != iRecord)) {
				int size = indexArray.size();
				for (int i=0; i<size; i++) {
					if (indexArray.get(i) == iRecord) {
						// i is an int, so this removes by list position, not by the Integer value.
						indexArray.remove(i);
						return;
					}
				}
				return;
			}
			
			bufferIndex.remove(key) ;	
		}

		@Override
		public void onDiscontinuity(String msg) {
			if (dataListener != null)
				dataListener.onDiscontinuity();
		}
		
		/**
		 * release resources.
		 */
		void dispose() {
			// Clearing the listener first turns any update still delivered during unsubscription
			// into a no-op. Discovered channels and the ROI are kept.
			dataListener = null;
			if (buffer != null) {
				buffer.removeNewFormatEventListener(this);
				buffer.removeUpdateEventListener(this);
				buffer.removeDiscontinuityEventListener(this);
				buffer.removeResetEventListener(this);
			}
			buffer = null;
			if (timeIndex != null)
				timeIndex.clear();
			if (bufferIndex != null)
				bufferIndex.clear();
			if (minMaxInfos != null)
				minMaxInfos.clear();
		}

		@Override
		public void onReset() {
			if (dataListener != null)
				dataListener.onReset();
			
			minMaxInfos.clear();
			bufferIndex.clear();
			timeIndex.clear();
		}

		/**
		 * Reloads properties, picks the first field whose name matches the X-axis pattern and
		 * writes it back as the X-axis data field, then reruns column and channel discovery. The
		 * channel and time indexes are emptied because their positions belong to the old format;
		 * min/max values are kept.
		 */
		private void doNewFormat() {
			initializePropertyValues();
			
			if (autodiscoverXPattern!=null && autodiscoverXPattern.length() > 0) {
				int count = fmt.fieldCount();
				for (int i = 0; i < count; i++) {
					String name = fmt.fieldName(i);
					if (PropertyUtil.Match(name, autodiscoverXPattern)) {
						PropertyUtil.Set(properties, "X-Axis:Data Field", name); //$NON-NLS-1$
						xFieldName = name;
						
						if (xFieldName != null && xFieldName.length() > 0) {
							try {
								xFieldIndex = fmt.findField(xFieldName);
							} catch (NoSuchFieldException e) {
								xFieldIndex = -1;
							}
						}
						break;
					}
				}	
			}
			
			autoDiscoverColumns();
			autoDiscoverOldChannels();
			
			bufferIndex.clear();
			timeIndex.clear();
		}

		/**
		 * Go through buffer and rebuild index.
		 * @param monitor IProgress
		 * @param offset int
		 * @param oldProgress int
		 */
		public void rebuildIndex(IProgress monitor, int offset, int oldProgress) {
			// A cancelled monitor also stops the recursive pass started for appended records.
			if ((monitor != null) && (monitor.isCancelled()))
				return;
			
			if ((buffer == null) || (fmt == null)) {
				return;
			}

			// A null channel field name marks properties as not yet loaded.
			if (autodiscoverChannelFieldName==null)
				initializePropertyValues();
			
			int count = buffer.count();

			IDataField[] rec = null;
			
			// Proxy buffers are read through a client registered only for this pass. It is
			// unregistered afterwards, also when cancellation breaks the loop.
			if (buffer.isBufferType(IBuffer.IProxyBuffer.class)) {
				IBuffer.IProxyBuffer proxyBuffer = (IBuffer.IProxyBuffer)buffer;

				//	Create client with ability t read back
				int rebuildIndexClient = proxyBuffer.registerClient("rebuildIndexClient",null,null); //$NON-NLS-1$
				
				if (dataListener != null) {
					if ((autodiscoverChannel!=null && autodiscoverChannel) || (calculateMinMax)) {
						for (int i = offset; i < count; i++) {
							if ((monitor != null) && (monitor.isCancelled()))
								break;
							// Each record goes through onUpdate with hint 2, so channel discovery,
							// channel/time indexes, min/max and the listener all treat it as newly
							// added.
							rec = (IDataField[]) proxyBuffer.getReferenceToRecord(i,rebuildIndexClient);
							
							onUpdate(rec, i, 2);
							oldProgress = updateProgress(monitor, oldProgress, i);
						}
					}
					else {
						// With no indexing requested, the listener gets one update with position
						// -1 instead of one per record; rec is still null here.
						dataListener.onUpdate(rec, -1, 2);
					}
				}
				
				proxyBuffer.unregisterClient(rebuildIndexClient);
			} else {
				if (dataListener != null) {
					if ((autodiscoverChannel!=null && autodiscoverChannel) || (calculateMinMax)) {
						// Circular buffers bypass onUpdate: only min/max is updated and the
						// listener is notified, so no channel or time index is built for them.
						boolean circularBuffer = (getBuffer() instanceof CircularBuffer);
						// Any exception ends the pass silently.
						try {
							// One scratch record is reused for every position, so the listener
							// receives the same array each time, and the next read overwrites its
							// contents.
							rec = fmt.createRecord();
							for (int i = offset; i < count; i++) {
								// Cancellation returns at once, skipping the check for records
								// appended during the pass.
								if ((monitor != null) && (monitor.isCancelled()))
									return;
								buffer.getRecord(i, rec);
								
								if (circularBuffer) {
									insert(rec);
									dataListener.onUpdate(rec, i, 2);
								}
								else
									onUpdate(rec, i, 2);
								oldProgress = updateProgress(monitor, oldProgress, i);
							}
						} catch (Exception e) {
						}
					}
					else {
						dataListener.onUpdate(rec, -1, 2);
					}
				}
			}
			// Records appended while the pass ran are picked up by recursing from the old count,
			// with progress carried over.
			if ((buffer != null) && (buffer.count() > count)) {
				rebuildIndex(monitor, count, oldProgress);
			}
						
		}

		/**
		 * Scales position i against the current buffer size and reports only when the integer
		 * value changes; for example i 250 of 1000 gives 125, reported as 625 of 1000. An empty
		 * buffer maps to 1.
		 */
		private int updateProgress(IProgress monitor, int oldProgress, int i) {
			float progressFloat = (float)i;
			
			// Reports progress in the range 500..1000
			int bufferSize = buffer.count();
			if (bufferSize == 0)
				progressFloat = 1;
			else
				progressFloat = progressFloat/((float)buffer.count())*500.0f;
			int progress = (int)progressFloat;
			if (oldProgress != progress) {
				oldProgress = progress;
				int totalProgress = progress + 500;
				if (monitor != null)
					monitor.canContinue(totalProgress, 1000);
			}
			return oldProgress;
		}

		@Override
		public boolean setFilterNSortInfo(
				FilterSortInfo newFilterSortInfo) {
			// The same monitor serves the filter/sort job and the rebuild that follows it.
			IProgress monitor = getProgress();
			
			boolean isJobCompleted = super.setFilterNSortInfo(newFilterSortInfo, rebuildIndexRequired,monitor );
			
			if (isJobCompleted) {
				// Completion is reported as 1000 of 1000 before the optional rebuild, which then
				// reports again from 500 upwards.
				monitor.canContinue(1000, 1000);
			
				// Indexes are cleared and refilled from record 0 only when
				// initializePropertyValues asked for rebuilds: bars enabled or the property
				// missing.
				if (rebuildIndexRequired) {
					bufferIndex.clear();
					timeIndex.clear();
					rebuildIndex(monitor, 0, 0);
				}
			}
			return isJobCompleted;
		}

		/**
		 * Fills the Y-axis line or channel list from field names matching autodiscoverPattern, and
		 * only when the configured count is 0, so an existing list is left as it is.
		 */
		private void autoDiscoverColumns() {
			if (!columnAutodiscovery)
				return;

			int count = fmt.fieldCount(); 

			//
			// Based on autodiscover Pattern, check if we need to add a columnAutodiscovery
			String NUMBER_OF_LINES = "Y-Axis:Number of lines to plot"; //$NON-NLS-1$
			String LINE = "Line";

			// Views with a "Number of lines to plot" property get Line entries with colors;
			// otherwise the "Number of Channels" property is used and entries are named Channel,
			// without colors.
			IPropertySource numberOfLines = (IPropertySource) PropertyUtil.Get(properties, NUMBER_OF_LINES);
			if (numberOfLines==null) {
				NUMBER_OF_LINES = "Y-Axis:Number of Channels"; //$NON-NLS-1$
				LINE = "Channel";
				numberOfLines = (IPropertySource) PropertyUtil.Get(properties, NUMBER_OF_LINES);
			}
			
			Integer n = Integer.valueOf(numberOfLines.getEditableValue().toString());
			if (n==null)
				n = 0;
			
			if (n != 0) {
				return;
			}
			
			ArrayList<String> columns = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String name = fmt.fieldName(i);
				if (PropertyUtil.Match(name, autodiscoverPattern))
					columns.add(name);
			}
			
			PropertyUtil.Set(properties, NUMBER_OF_LINES, String.valueOf(columns.size()));
			
			ArrayList<RGB> colors = null;
			if (LINE.equals("Line")) {
				RGB background = (RGB) PropertyUtil.Get(properties, "General:Background color");
				RGB foreground = (RGB) PropertyUtil.Get(properties, "General:Foreground color");
				colors = Utils.FindNBestColors(foreground, background, columns.size(),null);
			}
			
			//
			//	Add columns to the property list if there are any
			Iterator<String> iterator = columns.iterator();
			while (iterator.hasNext()) {
				String columnName = iterator.next();
				
				n = n + 1;

				if (LINE.equals("Line")) {
					PropertyUtil.Set(properties, String.format("%s:%s %d:Data field",NUMBER_OF_LINES, LINE, n),columnName); //$NON-NLS-1$  //$NON-NLS-2$
					PropertyUtil.Set(properties, String.format("%s:%s %d:Color",NUMBER_OF_LINES, LINE, n),colors.get(n-1)); //$NON-NLS-1$  //$NON-NLS-2$
				}
				else {
					// Channel numbers below 10 are zero-padded, so the fifth becomes "Channel
					// 05:Data Field"; Line entries are not padded and use the lowercase "Data
					// field" key.
					if (n < 10)
						PropertyUtil.Set(properties, String.format("%s:%s 0%d:Data Field",NUMBER_OF_LINES, LINE, n),columnName); //$NON-NLS-1$ //$NON-NLS-2$
					else
						PropertyUtil.Set(properties, String.format("%s:%s %d:Data Field",NUMBER_OF_LINES, LINE, n),columnName); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		@Override
		public void setInput(Object newInput) {
			super.setInput(newInput);
			// A null input clears all three index maps; discovered channels are kept.
			if (newInput == null) {
				if (timeIndex != null)
					timeIndex.clear();
				if (bufferIndex != null)
					bufferIndex.clear();
				if (minMaxInfos != null)
					minMaxInfos.clear();
			}
			
			if ((newInput == null) || !(newInput instanceof IBuffer)) {
				return;
			}
			
			// The descriptor is taken from the buffer so properties can resolve field indexes
			// before any format event arrives.
			fmt = ((IBuffer) newInput).getFormat();

			initializePropertyValues();

			if (autodiscoverChannel==null || !autodiscoverChannel)
				return;

			if (autodiscoverChannelFieldName==null || autodiscoverChannelFieldIndex<0)
				return;
			
			int count = ((IBuffer) newInput).count();

			// Scans every record already in the buffer and adds each non-empty channel value that
			// matches the pattern once, in order of first appearance.
			for (int i = 0; i < count; i++) {
				Object dataField = ChannelDataProvider.this.getDataField(newInput, i, autodiscoverChannelFieldIndex);
				if (dataField != null) {
					String value = dataField.toString();
					if (value.length() == 0)
						continue;
					if (!discovered.contains(value) && PropertyUtil.Match(value, autodiscoverPattern)) {
						discovered.add(value);
					}
				}
			}			
		}
		
		@Override
		public void setProperties(Object p) {
			// Other argument types are ignored. A new source reconfigures at once, which takes
			// effect only when fmt is already known.
			if (!(p instanceof IPropertySource))
				return;
			
			properties = (IPropertySource) p;
			
			initializePropertyValues();
		}

		/**
		 * @return the autodiscovered channels
		 */
		@Override
		public Vector<String> getAutodiscoveredChannels() {
			return discovered;
		}
				
		
		/**
		 * Channel values in order of first appearance, without duplicates. Reset, dispose and new
		 * input do not clear it.
		 */
		private Vector<String> discovered = new Vector<String>();
		
		/**
		 * Channel value to the buffer positions of its records, filled by onUpdate and
		 * rebuildIndex.
		 */
		private HashMap<String,ArrayList<Integer>> bufferIndex = new HashMap<String,ArrayList<Integer>>();
		
		@Override
		public HashMap<String,ArrayList<Integer>> getBufferIndex() {
			return bufferIndex;
		}
		
		/**
		 * X time to the lo..hi range of record positions; kept sorted so tailMap can reach every
		 * later time.
		 */
		TreeMap<Long,TimeIndexInfo> timeIndex = new TreeMap<Long,TimeIndexInfo>();
		
		@Override
		public TreeMap<Long,TimeIndexInfo> getTimeIndex() {
			// Returns null when the data is marked already sorted, because the time index is not
			// maintained then.
			if (alreadySorted)
				return null;
			return timeIndex;
		}
		
		/**
		 * Min/max per numeric field name and, when a state field is set, per channel key.
		 */
		HashMap<String,MinMaxInfo> minMaxInfos = new HashMap<String,MinMaxInfo>();

		String 	autodiscoverChannelFieldName;
		@Override
		public HashMap<String, MinMaxInfo> getMinMaxInfos() {
			return minMaxInfos;
		}

		/**
		 * An index of -1 means the field is not configured or not found in the current descriptor.
		 */
		int 	autodiscoverChannelFieldIndex = -1;
		String	autodiscoverStateFieldName;
		int		autodiscoverStateFieldIndex = -1;
		String	autodiscoverPattern;
		Boolean	autodiscoverChannel;
		
		String	autodiscoverPresentationFieldName;
		int		autodiscoverPresentationFieldIndex = -1;
		String	autodiscoverPresentationFieldAlias;
		
		/**
		 * Set once auto-assign is enabled; later property loads never set it back to false.
		 */
		boolean autoAssingEvents = false;
		/**
		 * Looked up by reflection on the property source's runtime class; stays null when that
		 * lookup fails.
		 */
		Method	addState = null;
		Field 	presentationAliasField = null;
		HashMap<String,String>	presentationAlias = null;

		boolean columnAutodiscovery = false;
		
		String	autodiscoverXPattern;
		String	xFieldName;
		int		xFieldIndex = -1;
		boolean calculateMinMax = false;
		boolean rebuildIndexRequired = true;
		/**
		 * initializePropertyValues treats a missing "Already Sorted" property as true, which turns
		 * the time index off.
		 */
		Boolean alreadySorted = false;

		/**
		 * Loads all configuration from the property source against the current descriptor and does
		 * nothing until both are known. It is called from property, input, format, update and
		 * rebuild paths.
		 */
		private synchronized void initializePropertyValues() {
			if (properties == null)
				return;
			
			if (fmt == null)
				return;
			
			// Determine if the time index is needed
			alreadySorted = (Boolean) PropertyUtil.Get(properties, "Already Sorted"); //$NON-NLS-1$
			if (alreadySorted == null)
				alreadySorted = true;
			//
			// Determine if min & max tables are to be built
			Boolean enableBars = (Boolean) PropertyUtil.Get(properties, "Enable bars in table"); //$NON-NLS-1$
			// Enable bars true turns min/max and rebuilds on, false turns both off, and a missing
			// property turns both on.
			if (enableBars != null && enableBars)
				calculateMinMax = rebuildIndexRequired = true;
			else if (enableBars != null) {
				calculateMinMax = false;
				rebuildIndexRequired = false;
			}
			else
				// Default in case property is not set
				calculateMinMax = rebuildIndexRequired = true;
			
			//
			//	Check if channel autodiscovery is to be performed
			autodiscoverChannel 		= (Boolean) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Channel"); //$NON-NLS-1$
			autodiscoverChannelFieldName = (String) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Channel Name"); //$NON-NLS-1$
			// The explicit channel name takes precedence; the fallback key-field name also
			// switches channel autodiscovery on when that field is found. With no name configured,
			// the earlier index is kept.
			if (autodiscoverChannelFieldName != null && autodiscoverChannelFieldName.length() > 0) {
				try {
					autodiscoverChannelFieldIndex = fmt.findField(autodiscoverChannelFieldName);
				} catch (NoSuchFieldException e) {
						autodiscoverChannelFieldIndex = -1;
				}
			}
			else {
				autodiscoverChannelFieldName = (String) PropertyUtil.Get(properties, "Y-Axis:Auto detect Key field name"); //$NON-NLS-1$
				if (autodiscoverChannelFieldName != null && autodiscoverChannelFieldName.length() > 0) {
					try {
						autodiscoverChannelFieldIndex = fmt.findField(autodiscoverChannelFieldName);
						autodiscoverChannel = true;
					} catch (NoSuchFieldException e) {
							autodiscoverChannelFieldIndex = -1;
					}
				}
			}
			// The state field follows the same precedence, and finding the fallback field also
			// switches channel autodiscovery on.
			autodiscoverStateFieldName = (String) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Events/States Name"); //$NON-NLS-1$
			if (autodiscoverStateFieldName != null && autodiscoverStateFieldName.length() > 0) {
				try {
					autodiscoverStateFieldIndex = fmt.findField(autodiscoverStateFieldName);
				} catch (NoSuchFieldException e) {
					autodiscoverStateFieldIndex = -1;
				}
			}
			else {
				autodiscoverStateFieldName = (String) PropertyUtil.Get(properties, "Y-Axis:Auto detect Data field name"); //$NON-NLS-1$
				if (autodiscoverStateFieldName != null && autodiscoverStateFieldName.length() > 0) {
					try {
						autodiscoverStateFieldIndex = fmt.findField(autodiscoverStateFieldName);
						autodiscoverChannel = true;
					} catch (NoSuchFieldException e) {
						autodiscoverStateFieldIndex = -1;
					}
				}
			}
			autodiscoverPattern = (String) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Pattern"); //$NON-NLS-1$
			if (autodiscoverPattern == null || autodiscoverPattern.length()==0) {
				autodiscoverPattern = (String) PropertyUtil.Get(properties, "Y-Axis:Auto detect pattern"); //$NON-NLS-1$
			}
			
			// A pattern with neither a channel nor a state field means discovery by column name,
			// and the columns are filled right away.
			if ((autodiscoverPattern!=null && autodiscoverPattern.length() > 0) && 
					((autodiscoverStateFieldName==null || autodiscoverStateFieldName.length()==0) && (autodiscoverChannelFieldName==null || autodiscoverChannelFieldName.length()==0))) {
				// If we have columnAutodiscovery but no channel or state, do full column discovery
				columnAutodiscovery = true;
				autoDiscoverColumns();
			}
			//
			//	Check if X-axis autodiscovery is to be performed
			// 2 variations exist:
			// X-Axis:Data Field
			// X-Axis:Data field
			autodiscoverXPattern = (String) PropertyUtil.Get(properties, "X-Axis:Auto detect name"); //$NON-NLS-1$
			xFieldName = (String) PropertyUtil.Get(properties, "X-Axis:Data Field"); //$NON-NLS-1$
			if (xFieldName == null || xFieldName.length()==0)
				xFieldName = (String) PropertyUtil.Get(properties, "X-Axis:Data field"); //$NON-NLS-1$
			if (xFieldName != null && xFieldName.length() > 0) {
				try {
					xFieldIndex = fmt.findField(xFieldName);
				} catch (NoSuchFieldException e) {
					xFieldIndex = -1;
				}
			}
			
			//
			//	Check if events are to be automatically setup
			Object autoAssignEvents = PropertyUtil.Get(properties, "Event Presentation:Auto Assign Events"); //$NON-NLS-1$
			// A missing or false property leaves the reflective hooks as they were.
			if (autoAssignEvents == null)
				return;
			
			if (!(boolean) autoAssignEvents)
				return;

			autoAssingEvents = true;
			//
			//	Look up addState and presentationAlias on the properties reflectively
			try {
				// Failures are ignored; any of addState, presentationAliasField and
				// presentationAlias not reached keeps its earlier value.
				addState = properties.getClass().getMethod("addState", String.class, String.class); //$NON-NLS-1$
				presentationAliasField = properties.getClass().getField("presentationAlias"); //$NON-NLS-1$
				presentationAlias 	= (HashMap<String, String>) presentationAliasField.get(properties);
			} catch (SecurityException | NoSuchMethodException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			}

			autodiscoverPresentationFieldName = (String) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Presentation Type Field"); //$NON-NLS-1$
			if (autodiscoverPresentationFieldName != null && autodiscoverPresentationFieldName.length() > 0) {
				try {
					autodiscoverPresentationFieldIndex = fmt.findField(autodiscoverPresentationFieldName);
				} catch (NoSuchFieldException e) {
					autodiscoverPresentationFieldIndex = -1;
				}
			}
			autodiscoverPresentationFieldAlias = (String) PropertyUtil.Get(properties, "Y-Axis:Autodiscover Presentation Type Alias"); //$NON-NLS-1$
		}
		
		/**
		 * Returns the X field as a long for the time index, or null when no X field is resolved.
		 * The field at that position is cast to Numeric.
		 */
		private Long timeValue(Object record) {
			if (record == null)
				return null;
			
			if (xFieldName==null || xFieldIndex==-1)
				return null;
			
			return ((Numeric) ((Object[])record)[xFieldIndex]).longValue();
		}
		
		/**
		 * Returns the record's channel value as the bufferIndex key, or null to skip channel
		 * indexing. The value is returned even when it does not match the pattern; the pattern
		 * only decides what enters discovered.
		 */
		private String autoDiscoverChannels(Object record) {
			if (record == null)
				return null;

			if (autodiscoverChannelFieldName==null)
				initializePropertyValues();
			
			if (autodiscoverChannel==null || !autodiscoverChannel)
				return null;

			if (autodiscoverChannelFieldName==null || autodiscoverChannelFieldIndex<0)
				return null;
						
			if (((Object[])record)[autodiscoverChannelFieldIndex]==null)
				return null;
			
			String value = ((Object[])record)[autodiscoverChannelFieldIndex].toString();	
			if (value.length() == 0)
				return null;
			
			if (!discovered.contains(value) && PropertyUtil.Match(value, autodiscoverPattern)) {
				discovered.add(value);
			}
			
			//
			//	If auto assign events is requested and the state (event) field is provided
			//	analyse to see if items are events of states and if so save that for later when presentation are setup
			if (autodiscoverStateFieldIndex == -1 || addState==null || !autoAssingEvents || autodiscoverPresentationFieldIndex==-1)
				return value;
			
			if (((Object[])record)[autodiscoverPresentationFieldIndex]==null)
				return value;
			
			// The raw type is mapped through the alias table first, so an alias that maps to
			// State, Shape or Icon counts as that type.
			String presentationType = ((Object[])record)[autodiscoverPresentationFieldIndex].toString();	
			if (presentationAlias != null && presentationAlias.containsKey(presentationType)) {
				presentationType = presentationAlias.get(presentationType);
			}
			
			if (presentationType.equals("State") || presentationType.equals("Shape") || presentationType.equals("Icon"))
			{
				//	Always try to get the string state value
				Object s = ((Object[])record)[autodiscoverStateFieldIndex];
				if (s != null) {
					String state = s.toString();
				
					if (state.length() > 0) {
						try {
							// Registers the state text under this channel on the property source
							// through the reflected addState; call failures are ignored.
							addState.invoke(properties, value, state);	
						} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
							
						}
					}
				}
				
			}			
			
			return value;
		}		
				
		/**
		 * Scans records already in the input buffer for channel values. Returns false when channel
		 * discovery is off, the field is unresolved or the input is not a buffer, and true after a
		 * scan.
		 */
		private boolean autoDiscoverOldChannels() {
			if (autodiscoverChannelFieldName==null)
				initializePropertyValues();

			if (autodiscoverChannel==null || !autodiscoverChannel)
				return false;

			if (autodiscoverChannelFieldName==null || autodiscoverChannelFieldIndex<0)
				return false;
						
			Object inputBuffer = getInput();
			if (!(inputBuffer instanceof IBuffer))
				return false;
			
			int count = ((IBuffer) inputBuffer).count();

			for (int i = 0; i < count; i++) {
				Object dataField = ChannelDataProvider.this.getDataField(inputBuffer, i, autodiscoverChannelFieldIndex);
				if (dataField != null) {
					String value = dataField.toString();
					if (!discovered.contains(value) && PropertyUtil.Match(value, autodiscoverPattern)) {
						discovered.add(value);
					}
				}
			}			
			return true;
		}

		public ROI getRoi() {
			return roi;
		}

		/**
		 * Assigned a fresh ROI in both constructors.
		 */
		ROI roi;
	}

	/**
	 * Accepts only buffer inputs. An adapter already held for this listener is disposed first. If
	 * the input is itself an adapter, it is rebound to the listener and its indexes are rebuilt
	 * from record 0; otherwise a new adapter is created. Either way it is then subscribed to all
	 * four event types.
	 */
	@Override
	public void registerListener(Object input, IDataListener listener) {
		if (!(input instanceof IBuffer))
			return;
		
		IBuffer buffer = (IBuffer) input;
		
		ChannelDecoratorAdapter adapter = findListenerAdapter(listener);
		if (adapter != null)
			adapter.dispose();
	
		if ((input instanceof ChannelDecoratorAdapter)) {
			adapter = (ChannelDecoratorAdapter) input;
			adapter.buffer = buffer;
			adapter.dataListener = listener;
			adapter.rebuildIndex(null,0,0);
		}
		else
			adapter = new ChannelDecoratorAdapter(buffer, listener);
		
		addListenerAdapter(listener, adapter);
		
		buffer.addNewFormatEventListener(adapter);
		
		buffer.addUpdateEventListener(adapter);
		
		buffer.addDiscontinuityEventListener(adapter);
		buffer.addResetEventListener(adapter);

	}

	@Override
	public void unregisterListener(Object input, IDataListener listener) {
		// Disposes only when the listener's adapter is bound to this exact input object; otherwise
		// the registration stays in place.
		ChannelDecoratorAdapter adapter = findListenerAdapter(listener);
		if (adapter!=null) {
			if (adapter.buffer == input) {
				adapter.dispose();
				removeListenerAdapter(listener);
			}
		}
	}

	private void addListenerAdapter(IDataListener listener,
			ChannelDecoratorAdapter adapter) {
		if (listenerMap == null)
			listenerMap = new HashMap<IDataListener,ChannelDecoratorAdapter>();
		
		listenerMap.put(listener, adapter);		
	}

	private ChannelDecoratorAdapter findListenerAdapter(IDataListener listener) {
		if (listenerMap != null)
			return listenerMap.get(listener);
		
		return null;
	}

	private void removeListenerAdapter(IDataListener listener) {
		if (listenerMap != null)
			listenerMap.remove(listener);
	}

	@Override
	public IDataDecorator createDecorator() {
		// The decorator starts without a buffer or listener; registerListener binds both when the
		// decorator is passed back as input.
		ChannelDecoratorAdapter decorator = new ChannelDecoratorAdapter();
		decorator.autoDiscoverOldChannels();
		return decorator;
	}
	
}
