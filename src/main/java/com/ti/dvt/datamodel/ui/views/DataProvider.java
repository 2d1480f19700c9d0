package com.ti.dvt.datamodel.ui.views;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.FilterAndSortDecorator;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.LongInt;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UByte;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.UShort;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBufferZ;
import com.ti.dvt.datamodel.expressionParser.ExpressionParser;
import com.ti.dvt.datamodel.metadata.IViewProgressReport;
import com.ti.dvt.datamodel.metadata.IViewStatusReport;
import com.ti.dvt.ui.internal.FmtUtil;
import com.ti.dvt.ui.units.UnitConversion;
import com.ti.dvt.ui.views.AbstractDataProvider;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IDataProvider;
import com.ti.dvt.ui.views.IFindService;
import com.ti.dvt.ui.views.IProgressFeedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * IDataProvider
 * offers content and data format templates to enable clients to define how a IBuffer 
 * input content is represented. 
 */
public class DataProvider extends AbstractDataProvider
{
	private HashMap<IDataProvider.IDataListener, DataListenerAdapter>  lstnrMap;
	private FindService findService;

	/**
	 * @see com.ti.dvt.ui.views.IDataProvider#getFormat(java.lang.Object)
	 */
	public IFormat getFormat(Object input)
	{
		// A new adapter wraps the format on every call. A non-buffer input gives null.
		if (input instanceof IBuffer)
			return new DataFormatAdapter(((IBuffer)input).getFormat()); 
		else
			return null;
	}
	
	/**
	 * @see com.ti.dvt.ui.views.IDataProvider#registerListener(java.lang.Object, com.ti.dvt.ui.views.IDataProvider.IDataListener)
	 */
	public void registerListener(Object input, IDataListener listener) {
		if (input instanceof IBuffer)
		{
			IBuffer buf = (IBuffer) input;
			// One adapter per listener. Registering again disposes the earlier adapter first,
			// which detaches it from its old buffer, so a listener follows at most one buffer at a
			// time.
			DataListenerAdapter adapter = findListenerAdapter(listener);
			if (adapter != null) {
				adapter.dispose();
			} 
			adapter = new DataListenerAdapter(buf, listener);
			addListenerAdapter(listener, adapter);
			buf.addNewFormatEventListener(adapter);
			buf.addUpdateEventListener(adapter);
			buf.addDiscontinuityEventListener(adapter);
			buf.addResetEventListener(adapter);
		}
	}
	
	/**
	 * @see com.ti.dvt.ui.views.IDataProvider#unregisterListener(java.lang.Object, com.ti.dvt.ui.views.IDataProvider.IDataListener)
	 */
	public void unregisterListener(Object input, IDataListener listener) {
		DataListenerAdapter adapter = findListenerAdapter(listener);
		if (adapter != null) {
			// Compared by identity: the listener is detached only when the input is the very
			// buffer it was registered on. Any other input leaves it attached and still mapped.
			if( adapter.buffer == input) {
				adapter.dispose();
				removeListenerAdapter(listener);
			}
		}
	}

	private void addListenerAdapter(IDataListener listener,
			DataListenerAdapter adapter) {
		// The map is created on first registration. put replaces any earlier adapter for the same
		// listener.
		if (lstnrMap == null) {
			lstnrMap = new HashMap<IDataListener, DataListenerAdapter>();
		}
		lstnrMap.put( listener, adapter);
	}

	private DataListenerAdapter findListenerAdapter(IDataListener listener) {
		if (lstnrMap != null) {
			return lstnrMap.get(listener);
		} else {
			return null;
		}
	}

	private void removeListenerAdapter(IDataListener listener) {
		if (lstnrMap != null) {
			lstnrMap.remove(listener);
		} 
	}
	
	public boolean isInputSupported(Object input)
	{
		if (input instanceof IBuffer)
			return true;
		else
			return false;
	}
	
	/**
	 * @see com.ti.dvt.ui.views.IDataProvider#getItemCount(java.lang.Object)
	 */
	public int getItemCount(Object input) {
		// Any input that is not a buffer counts as empty.
		if (input instanceof IBuffer)
			return ((IBuffer) input).count();
		else
			return 0;
	}
	
	/**
	 * Retrieve a data field from buffer
	 * @param item record index
	 * @param fieldIndex  field index
	 * @return the field, or null if the input is not a buffer or the field index is invalid
	 */
	public Object getDataField(Object input, int item, int fieldIndex)
	{
		// Only the field index is checked here. The record index goes to the buffer as given.
		if ((input instanceof IBuffer) && AbstractDataProvider.isValidFieldIndex(fieldIndex))
		{
			return ((IBuffer)input).getField(item, fieldIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieve the data label
	 * Note: default implementation
	 */
	public String getLabel(Object input, int item, int fieldIndex) {
		String value = "";	//$NON-NLS-1$
		if (input instanceof IBuffer)
			value = ((IBuffer)input).getField(item, fieldIndex).toString();
		return value;
	}
	
	/**
	 * get the data discontinuity at record index.  
	 * @param index 0 based record index
	 * @return true if it is discontinue at this index
	 */
	public boolean isDataDiscontinuity(Object input, int index)
	{
		boolean b = false;
		
		if (input instanceof DataDecoratorAdapter)
		{
			// Only the decorator adapter can report a discontinuity. A plain buffer input always
			// gives false.
			b = ((DataDecoratorAdapter)input).isDataDiscontinuity(index);
		}
		
		return b;
	}
	
	/**
	 * Obtain a data record, taking the region of interest into account
	 * @param input the buffer
	 * @param item record index
	 * @param record receives the record's fields
	 */
	public void getDataRecord(Object input, int item, Object[] record)
	{
		// The record array must have runtime type IDataField[]. An Object[] holding fields is
		// ignored and stays unfilled.
		if ( input instanceof IBuffer && record instanceof IDataField[])
		{
			// get region of interest
			ROI roi = getROI(input);
			if ((roi == null) ||
				(!(roi.isDefined())))
			{
				getDataRecordFromBuffer(input, item, record);
			}
			else
			{
				// check if this is a boundary point
				if (roi.isEndpoint(item))
				{
					getDataRecordFromBuffer(input, item, record);
				}
				else
				{				
					switch(roi.getSampleMode())
					{
					case None:
						if( input instanceof FilterAndSortDecorator )
						{
							IBuffer _buff = ((FilterAndSortDecorator)input).getBuffer();
							// Only a VirtualBufferZ under the decorator can read with the region
							// range and the per-plot point limit. The break skips the plain read
							// below.
							if( _buff != null &&  _buff instanceof VirtualBufferZ )
							{
								((VirtualBufferZ)_buff).getRecordWithROIRangeCount(item, (IDataField[])record, roi.getStart(), roi.getEnd(), roi.getMaxPointPerPlot());
								break;
							}
						}
						getDataRecordFromBuffer(input, item, record);
						break;

					case Range:
					case Max:
					case Min:
					case Ave:
						// These modes are not expected on this path. With assertions disabled, the
						// record is left as passed in.
						assert(false);
						break;
					default:
							break;
					}
				}
			}
		}			
	}

	private void getDataRecordFromBuffer(Object input, int item, Object[] record) {
		((IBuffer)input).getRecord(item, (IDataField[])record);
	}
	
	/**
	 * Region of interest for the input
	 * @param input
	 * @return the region of interest, or null if the input has none
	 */
	public ROI  getROI(Object input)
	{
		if (input == null)
		{
			return null;
		}
		
		// Only a channel decorator carries a region of interest. All other inputs have none.
		if (input instanceof ChannelDataProvider.ChannelDecoratorAdapter)
		{
			// pick up the ROI state from the Channel decorator
			return ((ChannelDataProvider.ChannelDecoratorAdapter)input).getRoi();
		}
		else
		{
			return null;
		}		
	}
	
	//---------------------------------------------------------------------------
	// Field presentation API
	
	/**
	 * Check field valid
	 * @param dataField  a {@link #getDataField(Object, int, int)} instance
	 * @return validity
	 */
	public boolean 	isFieldValid(Object dataField)
	{
		// Numeric is tested before Number, so a Numeric that is also a Number is judged by
		// isValidNumber rather than accepted outright.
		if (dataField instanceof Numeric)
		{
			return ((Numeric)dataField).isValidNumber();
		}
		else if (dataField instanceof Number)
		{
			return true;
		}
		else if (dataField instanceof BooleanFlag)
		{
			return ((BooleanFlag)dataField).isValid();
		}		
		else if (dataField instanceof Label)
		{
			return ((Label)dataField).isValid();
		}
		else if( dataField instanceof String)
		{
			// An empty string counts as invalid.
			if( ((String)dataField).length() > 0 )
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}
		
	/**
	 * Extract 64 bit floating point number from data field
	 * @param dataField
	 * @return the value, or NaN if the field is not a valid number
	 */
	public double convertToDouble(Object dataField)
	{
		// An invalid Numeric and a non-numeric field both yield NaN.
		double value = Double.NaN;
		
		if (dataField instanceof Numeric)
		{
			if (((Numeric)dataField).isValidNumber()) {
				value = ((Numeric)dataField).doubleValue();
			}
		}
		else if (dataField instanceof Number)
		{
			value = ((Number)dataField).doubleValue();
		} 
		
		return value;
	}
	
	@Override
	public Object convertToLongOrString(Object dataField) {
		
		Object result = null;
		
		if (dataField instanceof Numeric)
		{
			// An invalid Numeric falls through and returns null, the same as an unsupported type.
			if (((Numeric)dataField).isValidNumber())
			{
				return new Long(((Numeric)dataField).longValue());
			}
		}
		else
		{
			if (dataField instanceof Number)
			{
				// longValue truncates floating values, e.g. 3.7 becomes 3.
				return new Long(((Number)dataField).longValue());
			}
			else if (dataField instanceof BooleanFlag)
			{
				result = ((BooleanFlag)dataField).toString();
			}		
			else if (dataField instanceof Label)
			{
				result = ((Label)dataField).toString();
			}
			else if( dataField instanceof String)
			{
				result = dataField;
			}
		}
		
		// Empty text is returned as null, so callers see null for "no value" whatever the field
		// type.
		if( result instanceof String )
		{
			String stringValue = (String)result;
			if( stringValue.length() == 0 )
			{
				result = null;
			}			
		}
		
		return result;
	}

	/**
	 * Format a data field for presentation
	 * @param val  a {@link #getDataField(Object, int, int)} type
	 * @param fmt the format specifier<br>
	 * Applicable for the default TI implementation 
	 * @param unit - display unit
	 * @param format - data format
	 * @param fieldIndex - field index
	 *  
	 * @return string representation of the data
	 * @throws UnitConversion.ConversionException
	 */
	public String format(Number val, String fmt, String unit, IFormat format, int fieldIndex) throws UnitConversion.ConversionException
	{
		// A missing value renders as "-" while an invalid number renders as empty text, which
		// keeps the two distinguishable. fmt must not be null.
		if (val == null) {
			return "-";
		}

		if (val instanceof Numeric)
		{
			if (!((Numeric)val).isValidNumber()) {
				return "";
			}
		}
		
		// A bare decimal specifier with nothing after it gets a concrete pattern: integral values
		// use " %d" and all others " %f". A format not starting with DEC passes through unchanged.
		if (fmt.startsWith(FmtUtil.DEC)) 
		{
			String s = fmt.substring(FmtUtil.DEC.length()).trim();
			if (s.length() == 0) 
			{
				if (isIntegral(val)) {
					fmt = FmtUtil.DEC + " %d"; 
				} 
				else {
					fmt = FmtUtil.DEC + " %f"; 
				}
			}
		}
		
		return FmtUtil.format (val, fmt, unit, format, fieldIndex);
	}
	
	public String format(long value, Object fmt) throws UnitConversion.ConversionException {
		return FmtUtil.format(value, fmt);		
	}

	public String format(double value, double res, String fmt, String unit, IFormat format, int fieldIndex) throws UnitConversion.ConversionException {
		return FmtUtil.format(value, res, fmt, unit, format, fieldIndex);
	}
	
	public String format(double value, double res, Object fmt) throws UnitConversion.ConversionException {
		return FmtUtil.format(value, res, fmt);
	}

	/**
	 * format the prototype data field
	 * 
	 */
	@Override
	public String format(Object val, Object fmt) throws UnitConversion.ConversionException {
		
		if (val == null) {
			return "-";
		}
		
		if (val instanceof Numeric)
		{
			if (!((Numeric)val).isValidNumber()) {
				return "";
			}
		}
		
		// Only Number values go through FmtUtil, and only a String fmt gets the decimal default.
		// Everything else is shown via toString.
		if (val instanceof Number) 
		{
			if ((fmt instanceof String) && ((String) fmt).startsWith(FmtUtil.DEC)) 
			{
				String s = ((String) fmt).substring(FmtUtil.DEC.length()).trim();
				if (s.length() == 0) 
				{
					if (isIntegral(val)) {
						fmt = FmtUtil.DEC + " %d"; 
					} 
					else {
						fmt = FmtUtil.DEC + " %f"; 
					}
				}
			}
			
			return FmtUtil.format((Number)val, fmt);
		}
		else {
			return val.toString();
		}
	}
	
	/**
	 * check if this is a floating point equivalent data type
	 * @param val
	 * @return true for floating point types
	 */
	public boolean  isFloating(Object val)
	{
		// FloatingPoint is the data model's floating type. Standard types are left to FmtUtil.
		if (val instanceof FloatingPoint)
		{
			return true;
		} else {
			return FmtUtil.isFloating(val);
		}
	}
	
	/**
	 * is integral equivalent type
	 * @param val
	 * @return true for integral types
	 */
	public boolean  isIntegral(Object val) 
	{
		// The data model's own integer types are checked here. Standard types are left to FmtUtil.
		if (val instanceof LongInt)
		{
			return true;			
		} else if (val instanceof UInteger) {
			return true;
		} else if (val instanceof ULong) {
			return true;
		} else if (val instanceof UShort) {
			return true;
		} else if (val instanceof UByte) {
			return true;
		}
		else {
			return FmtUtil.isIntegral(val);
		}
	}
	
	
	
	/**
	 * @see com.ti.dvt.ui.views.IDataProvider#createDecorator()
	 */
	public IDataDecorator createDecorator()
	{
		return new DataDecoratorAdapter();
	}
	
	public IFindService getFindService() {
		// Created once on first use and shared by all callers of this provider.
		if( findService == null ) {
			findService = new FindService();
		}
		return findService;
	}

	
	/**
	 * 
	 * TI internal implementation of a data model adapter.
	 * 
	 */
	class DataDecoratorAdapter extends FilterAndSortDecorator
								implements IDataDecorator,IProgress
	{
		// callback interface for receiving notifications 
		// of progress from the decorator(s)
		IProgressFeedback progressFeedback;
			
		public void setInput(Object newInput)
		{
			// A non-buffer input clears the buffer along with its progress.
			if ( newInput instanceof IBuffer )
				setBuffer((IBuffer)newInput,getProgress());
			else {
				setBuffer(null, null);
			}
		}

		public Object getInput()
		{
			return getBuffer();
		}
		
		public void setProgressFeedback(IProgressFeedback feedback)
		{
			progressFeedback = feedback;
		}
		
		public String validateExpression(String string)
		{
			String retVal = null;
			
			ExpressionParser filter = new ExpressionParser();
			
			filter.setExpression(string);
			
			try 
			{
				// Any exception from parsing becomes the return value as its message, so null
				// means the expression parsed. getMessage itself may return null.
				filter.parseExpression(getBuffer().getFormat(), getBuffer().getDataModel());
			} 
			catch (Exception e) {
				retVal = e.getMessage();
			}
			
			return retVal;
		}
		
		
	    //-----------------------------------------------------------------------------
	    //-----------------------------------------------------------------------------
	    // implementation of IProgress
	    //-----------------------------------------------------------------------------
	    //-----------------------------------------------------------------------------
			
	   
	    public boolean canContinue(long worked, long total)
	    {
	        // Without feedback, work always continues and is never reported cancelled.
	        if (progressFeedback != null) {
	            return progressFeedback.canContinue(worked, total);
	        }
			
	        return true;
	    }
	    
	    public boolean isCancelled() {
	    	if (progressFeedback != null) {
	    		return progressFeedback.isCanceled();
	    	} else {
	    		return false;
	    	}
	    }
	    
	    protected IProgress getProgress()
	    {
	    	
	    	// Progress is only wired up when feedback is set, so setProgressFeedback must be
	    	// called before setInput for the buffer to report progress.
	    	return progressFeedback != null ? this : null;
			
	    }
	    
	    public void setProperties(Object properties)
	    {
	    	// This function is not used for this data model
	    }
	    
		public HashMap<String, ArrayList<Integer>> getBufferIndex() {
			// This function is not used for this data model
			return null;
		}
		
		public TreeMap<Long, TimeIndexInfo> getTimeIndex() {
			// This function is not used for this data model
			return null;
		}
		
		public Vector<String> getAutodiscoveredChannels() {
			// This function is not used for this data model
			return null;
		}
		
		public void lock() 
		{
			// Locks the buffer's data model. Every lock must be paired with unlock, and both need
			// a buffer to be set.
			getBuffer().getDataModel().lock();
		}

		public void unlock() 
		{		
			getBuffer().getDataModel().unLock();
		}

		@Override
		public HashMap<String, MinMaxInfo> getMinMaxInfos() {
			// This method is not used by this model
			return null;
		}

		/**
		 * Reports success without storing anything.
		 */
		@Override
		public boolean setFilterNSortInfo(FilterSortInfo filterInfo) {
			// This function is not used by this model
			return true;
		}
	
	} // DataDecoratorAdapter

	
	class DataListenerAdapter 
		    implements IBuffer.INewFormatEvent, IBuffer.IUpdateEvent, IBuffer.IResetEvent, IBuffer.IDiscontinuityEvent
	{
		IBuffer buffer;
		IDataListener dataListener;
		
		DataListenerAdapter(IBuffer buf, IDataListener listener)
		{
			buffer = buf;
			dataListener = listener;
		}
		
		
		
		@Override
		public void onNewFormat(IChannelDescriptor format)
		{
			if (dataListener != null) 
			{
				dataListener.onNewFormat(new DataFormatAdapter(format));
			}
		}
		
		@Override
		public void onUpdate(Object buf, int index, int flag)
		{
			if (dataListener != null)
			{	
				// pass on only the known update hints, anything else becomes 0
				int h = 0;	
				// Hints 1 to 4 pass through unchanged. Anything else, e.g. flag 7 or -1, reaches
				// the listener as 0.
				if (flag == 2){
					h = 2;
				} else if (flag == 3){
					h = 3;
				} else if (flag == 1){
					h = 1;
				} else if (flag == 4){
					h = 4;
				}
				dataListener.onUpdate(buf, index, h);
			}
		}

		/**
		 * The listener's callback takes no arguments, so the description is dropped.
		 */
		@Override
		public void onDiscontinuity(String syncDesc) 
		{
			if (dataListener != null) 
			{
				dataListener.onDiscontinuity();
			}
		}
		
		void dispose() {
			// Clearing the listener first turns any event still delivered during or after removal
			// into a no-op. Nulling the buffer below makes a second dispose harmless.
			dataListener=null;
			if( buffer != null ) {
				buffer.removeNewFormatEventListener(this);
				buffer.removeUpdateEventListener(this);
				buffer.removeDiscontinuityEventListener(this);
				buffer.removeResetEventListener(this);
			}
			buffer = null;
		}

		@Override
		public void onReset() {
			if (dataListener != null) 
			{
				dataListener.onReset();
			}
		}
	}

	/**
	 * Every missing link (no input, a non-buffer, no metadata provider, no report) gives empty
	 * text here and in the other text getters.
	 */
	@Override
	public String getStatusText(Object input) {
		if( input == null ) 
			return "";
		
		if( !(input instanceof IBuffer) ) 
			return "";
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return "";
		
		IViewStatusReport viewStatusReport = iBuffer.getMetadataProvider().getStatusReport();
		if( viewStatusReport == null )
			return "";
		
		return viewStatusReport.getStatusText();
	}
	
	@Override
	public String getStatusIcon(Object input) {
		if( input == null ) 
			return "";
		
		if( !(input instanceof IBuffer) ) 
			return "";
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return "";
		
		IViewStatusReport viewStatusReport = iBuffer.getMetadataProvider().getStatusReport();
		if( viewStatusReport == null )
			return "";
		
		return viewStatusReport.getStatusIcon();
	}
	
	/**
	 * Visibility is false whenever any link down to the report is missing.
	 */
	@Override
	public boolean getStatusVisible(Object input) {
		if( input == null ) 
			return false;
		
		if( !(input instanceof IBuffer) ) 
			return false;
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return false;
		
		IViewStatusReport viewStatusReport = iBuffer.getMetadataProvider().getStatusReport();
		if( viewStatusReport == null )
			return false;
		
		return viewStatusReport.getStatusVisible();
	}
	
	/**
	 * -1 means no progress value is available, for the same missing links as the status getters.
	 */
	@Override
	public int getProgressValue(Object input) {
		if( input == null ) 
			return -1;
		
		if( !(input instanceof IBuffer) ) 
			return -1;
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return -1;
		
		IViewProgressReport viewProgressReport = iBuffer.getMetadataProvider().getProgressReport();
		if( viewProgressReport == null )
			return -1;
		
		return viewProgressReport.getProgressValue();
	}
	
	@Override
	public String getProgressText(Object input) {
		if( input == null ) 
			return "";
		
		if( !(input instanceof IBuffer) ) 
			return "";
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return "";
		
		IViewProgressReport viewProgressReport = iBuffer.getMetadataProvider().getProgressReport();
		if( viewProgressReport == null )
			return "";
		
		return viewProgressReport.getProgressText();
	}
	
	@Override
	public boolean getProgressVisible(Object input) {
		if( input == null ) 
			return false;
		
		if( !(input instanceof IBuffer) ) 
			return false;
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return false;
		
		IViewProgressReport viewProgressReport = iBuffer.getMetadataProvider().getProgressReport();
		if( viewProgressReport == null )
			return false;
		
		return viewProgressReport.getProgressVisible();
	}
	
	@Override
	public String getStatusDetailedText(Object input) {
		if( input == null ) 
			return "";
		
		if( !(input instanceof IBuffer) ) 
			return "";
		
		IBuffer iBuffer = (IBuffer) input;
		if( iBuffer.getMetadataProvider() == null ) 
			return "";
		
		IViewStatusReport viewStatusReport = iBuffer.getMetadataProvider().getStatusReport();
		if( viewStatusReport == null )
			return "";
		
		return viewStatusReport.getDetailSummaryText();
	}

}
