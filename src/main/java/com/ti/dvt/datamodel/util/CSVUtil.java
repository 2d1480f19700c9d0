package com.ti.dvt.datamodel.util;

import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.StringParserOperator;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.datamodel.ui.views.DataProvider;
import com.ti.dvt.ui.internal.FmtUtil;
import com.ti.dvt.ui.units.UnitConversion;
import com.ti.dvt.ui.views.AbstractDataProvider;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * CSV Export Utility
 * This module is used to extract data out of the buffer and write it in CSV format into a path provided by the user.
 *
 */
public class CSVUtil {

    /**
     * This method is used to extract data out of the buffer and write it in CSV format into a path provided by the user.
     * @param monitorObject   - progress monitor (an IProgressMonitor), may be null
     * @param fileName  - Complete path of the file to which the data has to be written
     * @param fieldsToExport - String Array of field names to be exported and saved in the CSV file. Null to export all fields
     * @param fieldsDisplayFormatView-  formatting  information to tell how the data is to be displayed
     * @param maxPrecisionFloat  - if true, floating point fields are written unformatted at full precision
     * @param selectedRecords - array of records to be exported. Null if all the records in the buffer has to be saved
     * @param startRecord - index of the start record (Data before startRecord will be ignored)
     * @param endRecord - index of the end record (data after endRecord will be ignored)
     * @param buffer - Buffer from which the records have to be extracted
     * @throws IOException
     */
    public static void writeCsv(Object monitorObject, String fileName, String[] fieldsToExport, String[] fieldsDisplayFormatView , boolean maxPrecisionFloat ,Object[] selectedRecords,
                                int startRecord, int endRecord, IBuffer buffer) throws IOException{
        nsnDebug ("entering writeCsv");
        final IProgressMonitor monitor= (IProgressMonitor)monitorObject;

        final IChannelDescriptor format = buffer.getFormat();
        nsnDebug ("writeCsv: got buffer format");

        // Shared by the disk space listener, the poll thread and the record loop.
        class ExportJobInfo{
            public boolean jobCancelled = false;

            public boolean jobDone = false;
        }
        final ExportJobInfo exportJobInfo = new ExportJobInfo();

        class DiskSpaceMonitorListener implements DiskSpaceMonitor.IListener{

            /*
             * (non-Javadoc)
             * 
             * @see
             * com.ti.util.diskspacemonitor.DiskSpaceMonitor.IListener#onLowDiskSpace
             * ()
             */
            @Override
            public void onLowDiskSpace() {
                exportJobInfo.jobCancelled = true;
            }            
        }
        DiskSpaceMonitorListener diskSpaceMonitorListener = new  DiskSpaceMonitorListener();
        // On low disk space the listener marks the job cancelled. The loop then stops and the
        // partial file is deleted.
        DiskSpaceMonitor.getInstance().addListener(diskSpaceMonitorListener);
        nsnDebug ("writeCsv: added diskspacemonitor");
        
        PrintWriter fileWriter = null;
        try {
            // Creates or truncates the target file. On every early exit the disk space listener is
            // removed before leaving, so the singleton monitor keeps no reference to this call. A
            // FileNotFoundException is rethrown. Any other exception is only logged, and the
            // method returns without writing anything.
            fileWriter = new PrintWriter(fileName);           
            } catch (FileNotFoundException e) {
                nsnDebug ("Exception creating PrintWriter: " + e.getMessage());
                Logger.error("", e);
                DiskSpaceMonitor.getInstance().removeListener(diskSpaceMonitorListener);
                throw e;
            } catch (Exception e) {
                nsnDebug ("Exception creating PrintWriter: " + e.getMessage());
                Logger.error("", e);
                DiskSpaceMonitor.getInstance().removeListener(diskSpaceMonitorListener);
                return;
            }
               nsnDebug ("PrintWriter created ");

		if (fieldsToExport == null) {
			// Null means every field, in descriptor order.
			fieldsToExport = new String[format.fieldCount()];
			for (int i = 0; i < format.fieldCount(); i++) {
				fieldsToExport[i] = format.fieldName(i);
			}
		}

		int[] fieldIndicesToExport = new int[fieldsToExport.length];

		for (int i = 0; i < fieldIndicesToExport.length; i++) {
		    try {
                fieldIndicesToExport[i] = format.findField(fieldsToExport[i]);
            } catch (NoSuchFieldException e) {
                nsnDebug ("Exception finding fields: " + e.getMessage());
                fileWriter.close();
                DiskSpaceMonitor.getInstance().removeListener(diskSpaceMonitorListener);
                throw new IOException("No field " + fieldsToExport[i], e);
            }
		}


           nsnDebug ("writing header");

 		   writeFormat(fileWriter, fieldIndicesToExport, fieldsDisplayFormatView, format);
           nsnDebug ("wrote header");


		int clientId = -1;
		if (selectedRecords == null) {
			if (buffer.isBufferType(IBuffer.IProxyBuffer.class)) {
				IBuffer.IProxyBuffer proxyBuffer = (IBuffer.IProxyBuffer) buffer;
				// The proxy client is only registered when the whole buffer is read. Its id is
				// used by getReferenceToRecord below.
				clientId = proxyBuffer.registerClient("csv", fieldsToExport, null);
			}
		}
        nsnDebug ("buffer registered");

        // Polls the monitor once a second. A user cancel therefore stops the export up to about a
        // second later. The thread exits once jobDone is set or a cancel is seen.
        Thread cancelCheckThread = new Thread(new Runnable(){

            @Override
            public void run() {
                boolean exitThread = false;

                while(!exitThread){

                    if(exportJobInfo.jobDone)
                        break;
                    try {
                        Thread.sleep( 1000 );//1 second
                    } catch (InterruptedException e) {
                    }
                    if ( monitor != null && monitor.isCanceled() ){
                            exportJobInfo.jobCancelled = true;
                            exitThread = true;
                    }
                }
                nsnDebug ("Exiting cancelCheckThread Export thread ");
            }
        });

        nsnDebug ("Starting cancelCheckThread Export thread ");
        cancelCheckThread.start();


		IDataField[] record = null;
		try {
			record = buffer.getFormat().createRecord();
		} catch (IllegalAccessException e) {
            nsnDebug ("Exception creating record: " + e.getMessage());
            Logger.error("", e);
		} catch (InstantiationException e) {
            nsnDebug ("Exception creating record: " + e.getMessage());
            Logger.error("", e);
		}
		int numRecords;
		if (selectedRecords == null) {
			numRecords = buffer.count();
		} else {
			numRecords = selectedRecords.length;
		}
		// -1 or any index past the data means "through the last record". For example, 50 records
		// with endRecord 200 gives 49. With selectedRecords, i indexes that array, not the buffer.
		if (endRecord == -1 || endRecord > numRecords - 1) {
			endRecord = numRecords - 1;
		}
		
		int stepValue;
		// Progress is reported in about 100 steps. For example, 1055 records gives a step of 10,
		// so 105 calls of worked(10) are made, then worked(5) at the last record. The final call
		// only happens when the loop reaches numRecords - 1.
		stepValue = Math.max(numRecords / 100, 1);
		
		int recordStepValue = 0;
		nsnDebug ("Export: looping through records: " + endRecord);
		for (int i = startRecord; i <= endRecord; i++) {
			IDataField[] fields;
			if (selectedRecords == null) {
				if (buffer.isBufferType(IBuffer.IProxyBuffer.class)) {
					record = (IDataField[]) ((IBuffer.IProxyBuffer) buffer).getReferenceToRecord(i, clientId);
				} else {
					// Non-proxy buffers refill the same record array for every row.
					buffer.getRecord(i, record);
				}
				fields = record;
			} else {
				fields = (IDataField[]) selectedRecords[i];
			}
			for (int j = 0; j < fieldIndicesToExport.length; j++) {
				int index = fieldIndicesToExport[j];
				String fieldDisplayFormat = null;
				if (fieldsDisplayFormatView != null) {
					fieldDisplayFormat = fieldsDisplayFormatView[j];
				} else if (format.getDisplayFormat(index) != null) {
					fieldDisplayFormat = format.getDisplayFormat(index)
							.toString();
				}
				String formattedString = null;
				
				// Full precision bypasses any display format for FloatingPoint values.
				if (fields[index] instanceof FloatingPoint && maxPrecisionFloat) {
					formattedString = fields[index].toString();
				} else {
						formattedString = formatString(fieldDisplayFormat,
								fields[index]);
					}
					
				// Only Label values have their embedded quotes doubled. Every value is then
				// wrapped in double quotes by escape.
				if ((fields[index]) instanceof Label) {
					formattedString = formattedString.replace("\"", "\"\"");
				}
				
				fileWriter.write(escape(formattedString, getSeparator()));
				
				if (j < fieldIndicesToExport.length - 1) {
					fileWriter.write(getSeparator());
				}
			}
			fileWriter.write("\n");
			recordStepValue++;
			if (monitor != null && recordStepValue == stepValue) {
				monitor.worked(recordStepValue);
				recordStepValue = 0;
			}
			if (monitor != null && i == numRecords - 1) {
				monitor.worked(numRecords % stepValue);
				monitor.done();
			}
			// Cancellation is checked after the row is written, so the file always ends on a
			// complete line before it is deleted.
			if (exportJobInfo.jobCancelled) {
				exportJobInfo.jobDone = true;
				break;
			}
		}
		nsnDebug ("Export: looping through records ENDED");
		// Lets the poll thread leave at its next wake-up.
		exportJobInfo.jobDone = true;//stops the cancel-check thread
		
		fileWriter.flush();
		fileWriter.close();
		
		/*
		 * If the export was cancelled (by the user or because of low disk
		 * space), the incomplete file is deleted.
		 */
		if(exportJobInfo.jobCancelled){
		    File deleteFile=new File(fileName);
		    deleteFile.delete();
		}		
		DiskSpaceMonitor.getInstance().removeListener(diskSpaceMonitorListener);
		nsnDebug ("exiting writeCsv");

	}

	/**
	 * Cached on first use from the default locale's decimal separator, so later locale changes are
	 * not seen. Where the decimal separator is ',', ';' is used so that numbers do not split
	 * fields. Every other case gives ','.
	 */
	private static char separator = 0;

	public static char getSeparator(){
		if(separator == 0){
			DecimalFormat df = new DecimalFormat();
			DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
			char dc = symbols.getDecimalSeparator();
			if(dc ==','){
				separator = ';';
			}else if (dc =='.') {
				separator = ',';
			}else{
					separator = ',';
			}		
		}
		return separator;
	}
	
	/**
	 * Formats one value. With no format, the value's own toString is used, and "-" is written for
	 * a null value. Formats starting with a FmtUtil prefix are reduced to that bare prefix. Any
	 * other format is passed whole. A null or empty result is retried with the full format.
	 */
	private static String formatString(Object fmt, Object datafield) {
		String retVal = null;
		if (fmt == null) {
			return datafield != null ? datafield.toString() : "-";
		}
		try {
			if (fmt.toString().startsWith(FmtUtil.DEC)) {
				retVal = dp.format(datafield, FmtUtil.DEC);
			} else if (fmt.toString().startsWith(FmtUtil.BIN)) {
				retVal = dp.format(datafield, FmtUtil.BIN);
			} else if (fmt.toString().startsWith(FmtUtil.HEX)) {
				retVal = dp.format(datafield, FmtUtil.HEX);
			} else if (fmt.toString().startsWith(FmtUtil.SCI)) {
				retVal = dp.format(datafield, FmtUtil.SCI);
			} else {
				retVal = dp.format(datafield, fmt);
			}

			if (retVal == null || retVal.length() == 0) {
				retVal = dp.format(datafield, fmt);
			}
		} catch (UnitConversion.ConversionException e) {
			retVal = e.getStringValue();
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Writes the header line: each field's name, followed by its parser type
	 * and display format when known, separated by ':'.
	 * 
	 * @param fileWriter
	 * @param fieldIndicesToExport
	 * @param fieldsDisplayFormatView
	 * @param format
	 * @throws IOException 
	 */
	private static void writeFormat(final PrintWriter fileWriter, int[] fieldIndicesToExport, String[] fieldsDisplayFormatView, final IChannelDescriptor format) throws IOException {
	    nsnDebug ("Entering writeFormat ");
        
        // Each header cell is name[:parserType[:displayFormat]]. The format is lower-cased and is
        // only written when a parser type was found. Header cells are not quoted.
        for (int i = 0; i < fieldIndicesToExport.length; i++) {
            int fieldIndex = fieldIndicesToExport[i];
            fileWriter.write(format.fieldName(fieldIndex));
            if (format.fieldType(fieldIndex) != null) {
                Class<IDataField> type = format.fieldType(fieldIndex);
                String parserType = findTypeString(type);
                if (parserType != null) {
                    fileWriter.write(':');
                    fileWriter.write(parserType);

                    String fieldDisplayFormat = null;
					if (fieldsDisplayFormatView != null) {
						fieldDisplayFormat = fieldsDisplayFormatView[i];
					} else if (format.getDisplayFormat(fieldIndex) != null) {
						fieldDisplayFormat = format.getDisplayFormat(fieldIndex)
								.toString();
					}
                    
                    if(fieldDisplayFormat != null ){   
                        fileWriter.write(':');
                        fileWriter.write(fieldDisplayFormat.toString().toLowerCase());
                    }
                    
                } else {
                    Logger.warn("Type '" + type + "' Not Found, Using string type");
                }
            }
            if (i < fieldIndicesToExport.length - 1) {
                fileWriter.write(getSeparator());
            }
        }
        // Flushed so the header is on disk before the record loop starts.
        fileWriter.write('\n');
        fileWriter.flush();
        nsnDebug ("Exiting writeFormat ");
    }

    /**
     * Returns the parser type key for a field class, or null if none matches. An exact match in
     * ExportTypeMap wins first, then an exact match in TypeMap. Otherwise the first TypeMap key
     * whose type is a subclass of atype is used, excluding keys starting with "hex".
     */
    private static String findTypeString(final Class atype) {
        String typeString = StringParserOperator.ExportTypeMap.get(atype);
        if (typeString != null){
            return typeString;
        }

        String[] keys = StringParserOperator.TypeMap.keySet().toArray(new String[0]);
        StringParserOperator.TypeInfo parserType = null;
        for (int i = 0; i < keys.length; i++) {
            parserType = StringParserOperator.TypeMap.get(keys[i]);
            if (atype.equals(parserType.type)){
                return keys[i];
            }
        }

        for (int i = 0; i < keys.length; i++) {
            parserType = StringParserOperator.TypeMap.get(keys[i]);
            if (atype.isAssignableFrom(parserType.type)
                    && !keys[i].startsWith("hex")) {
                return keys[i];
            }
        }
        return null;
    }

    /**
     * Wraps the string in double quotes; the given character is not used.
     * 
     * @param input string
     * @param escapeChar char
     * @return quoted string
     */
    public static String escape(String input, char escapeChar) {
        return new StringBuffer("\"").append(input).append("\"").toString();
    }
	
	/**
	 * Shared formatter used by formatString for every value.
	 */
	private static AbstractDataProvider dp = new DataProvider();

    private static void nsnDebug(String s){
    }
	
	
}
