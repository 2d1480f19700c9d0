/*
 * Tests CSVUtil.writeCsv, which writes the records of a VirtualBuffer, or records given as a
 * selection, to a file. The file has a header of name:type:format per column, and every value is
 * quoted. As these tests use it, the arguments are the progress monitor, the path, the fields and
 * their display formats, whether to use the selection, the selection, the first and last rows (-1
 * running to the end), and then the buffer. Each test runs under the US locale with CSVUtil's
 * chosen separator reset, and the previous locale is restored afterwards. The last four tests
 * cover progress reporting, stopping on cancel or low disk space, and failing to create the file.
 */
package com.ti.dvt.datamodel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor.DisplayFormat;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

public class CSVUtilTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The locale in force before the test, put back in tearDown.
	 */
	private final Locale locale = Locale.getDefault();

	private File file;

	@Before
	public void setUp() throws Exception
	{
		file = new File(folder.getRoot(), "out.csv");
		useLocale(Locale.US);
	}

	@After
	public void tearDown() throws Exception
	{
		useLocale(locale);
	}

	/** Sets the default locale and makes CSVUtil choose its separator again. */
	private static void useLocale(Locale locale) throws Exception
	{
		Locale.setDefault(locale);
		// Reflection needs the private static field to keep the name separator; otherwise every
		// test fails in setUp with NoSuchFieldException.
		Field separator = CSVUtil.class.getDeclaredField("separator");
		separator.setAccessible(true);
		separator.setChar(null, (char) 0);
	}

	/** Record i: Address 0x1000 + i, Count i, Value i + 1/3, Name say "hi" i. */
	private static IDataField[] record(int i)
	{
		// 1 / 3.0 is a double division, so Value is i plus a third.
		return new IDataField[] { new UInteger(0x1000 + i), new ULong(i), new FloatingPoint(i + 1 / 3.0), new Label("say \"hi\" " + i) };
	}

	/** A buffer of the records 0 to count - 1; Address shows in Hex, Count and Value in Dec, Name in no format. */
	private static VirtualBuffer buffer(int count) throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("csv");
		channel.addField("Address", UInteger.class);
		channel.addField("Count", ULong.class);
		channel.addField("Value", FloatingPoint.class);
		channel.addField("Name", Label.class);
		channel.setDisplayFormat(DisplayFormat.Hex, 0);
		channel.setDisplayFormat(DisplayFormat.Dec, 1);
		channel.setDisplayFormat(DisplayFormat.Dec, 2);
		VirtualBuffer buffer = new VirtualBuffer();
		buffer.configure(channel);
		for (int i = 0; i < count; i++)
			buffer.processInput(record(i));
		return buffer;
	}

	private String read() throws Exception
	{
		// Read with the platform's default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void headerNamesTypesAndFormatsAndEachValueIsFormattedAndQuoted() throws Exception
	{
		// No fields and no formats, with rows 0 to -1, exports every column of both records.
		CSVUtil.writeCsv(null, file.getPath(), null, null, false, null, 0, -1, buffer(2));

		// Name has no display format, so its header ends at the type. Quotes inside a value are
		// doubled, and Dec doubles show six decimals.
		assertEquals("Address:uint32:hex,Count:uint64:dec,Value:double:dec,Name:string\n"
				+ "\"0x1000\",\"0\",\"0.333333\",\"say \"\"hi\"\" 0\"\n"
				+ "\"0x1001\",\"1\",\"1.333333\",\"say \"\"hi\"\" 1\"\n", read());
	}

	@Test
	public void fieldsToExportAndTheirDisplayFormatsPickColumnsAndStartAndEndPickRows() throws Exception
	{
		// Columns come in the given order with the given formats, and rows 1 to 2 include both
		// ends. Address 0x1001 is 4097, which is 1000000000001 in binary.
		CSVUtil.writeCsv(null, file.getPath(), new String[] { "Name", "Address" }, new String[] { "Dec", "Bin" }, false, null, 1, 2, buffer(4));

		assertEquals("Name:string:dec,Address:uint32:bin\n"
				+ "\"say \"\"hi\"\" 1\",\"0b1000000000001\"\n"
				+ "\"say \"\"hi\"\" 2\",\"0b1000000000010\"\n", read());
	}

	@Test
	public void selectedRecordsAreExportedInsteadOfTheBuffersAndFloatsAtFullPrecision() throws Exception
	{
		Object[] selected = { record(7), record(9) };
		// The buffer holds only record 0, so the rows for 7 and 9 can only come from the
		// selection.
		CSVUtil.writeCsv(null, file.getPath(), new String[] { "Count", "Value" }, null, true, selected, 0, -1, buffer(1));

		// Selected values print at full double precision, so 9 + 1/3 rounds to 9.333333333333334.
		assertEquals("Count:uint64:dec,Value:double:dec\n"
				+ "\"7\",\"7.333333333333333\"\n"
				+ "\"9\",\"9.333333333333334\"\n", read());
	}

	@Test
	public void aUint64Past2To63IsWrittenUnsignedInDec() throws Exception
	{
		VirtualBuffer buffer = buffer(0);
		IDataField[] record = record(0);
		((ULong) record[1]).setLong(-1);
		buffer.processInput(record);
		CSVUtil.writeCsv(null, file.getPath(), new String[] { "Count" }, null, false, null, 0, -1, buffer);

		assertEquals("Count:uint64:dec\n\"18446744073709551615\"\n", read());
	}

	@Test
	public void columnsAreSeparatedBySemicolonsWhereTheDecimalMarkIsAComma() throws Exception
	{
		// Under a locale whose decimal mark is a comma, the separator becomes a semicolon and the
		// value is written with a comma.
		useLocale(Locale.GERMANY);
		CSVUtil.writeCsv(null, file.getPath(), new String[] { "Count", "Value" }, null, false, null, 0, -1, buffer(1));

		assertEquals(';', CSVUtil.getSeparator());
		assertEquals("Count:uint64:dec;Value:double:dec\n\"0\";\"0,333333\"\n", read());
	}

	/** Counts the work and the done() calls. */
	private static class Monitor extends NullProgressMonitor
	{
		int worked;
		int done;

		@Override
		public void worked(int work)
		{
			this.worked += work;
		}

		@Override
		public void done()
		{
			done++;
		}
	}

	@Test
	public void theMonitorIsToldOfEveryRecordAndOfTheEnd() throws Exception
	{
		Monitor monitor = new Monitor();
		CSVUtil.writeCsv(monitor, file.getPath(), null, null, false, null, 0, -1, buffer(250));

		// One unit of work is reported per record and done() is called once; the file has a header
		// line plus 250 record lines.
		assertEquals(250, monitor.worked);
		assertEquals(1, monitor.done);
		assertEquals(251, read().split("\n").length);
	}

	@Test
	public void cancellingTheMonitorStopsTheExportAndDeletesTheFile() throws Exception
	{
		final CountDownLatch asked = new CountDownLatch(1);
		final Thread[] canceller = new Thread[1];
		Monitor monitor = new Monitor()
		{
			@Override
			public boolean isCanceled()
			{
				// Records the thread asking about cancellation, so that worked can wait for that
				// thread to end.
				canceller[0] = Thread.currentThread();
				asked.countDown();
				return true;
			}

			/** Holds the export at its first record until the canceller has seen the cancel and ended. */
			@Override
			public void worked(int work)
			{
				super.worked(work);
				try
				{
					assertTrue(asked.await(10, TimeUnit.SECONDS));
					canceller[0].join();
				}
				catch (InterruptedException e)
				{
					throw new IllegalStateException(e);
				}
			}
		};
		CSVUtil.writeCsv(monitor, file.getPath(), null, null, false, null, 0, -1, buffer(5));

		// Only the first record was counted before the cancel took effect, and the partial file
		// was removed.
		assertEquals(1, monitor.worked);
		assertFalse(file.exists());
	}

	@Test
	public void lowDiskSpaceStopsTheExportAndDeletesTheFile() throws Exception
	{
		final CountDownLatch low = new CountDownLatch(1);
		final DiskSpaceMonitor.IListener listener = new DiskSpaceMonitor.IListener()
		{
			@Override
			public void onLowDiskSpace()
			{
				low.countDown();
			}
		};
		/* added at the first record, after the export's own listener, so it is told after it */
		Monitor monitor = new Monitor()
		{
			@Override
			public void worked(int work)
			{
				super.worked(work);
				DiskSpaceMonitor.getInstance().addListener(listener);
				try
				{
					assertTrue(low.await(10, TimeUnit.SECONDS));
				}
				catch (InterruptedException e)
				{
					throw new IllegalStateException(e);
				}
			}
		};
		// A minimum free space this large makes any disk count as low.
		System.setProperty(DiskSpaceMonitor.MIN_FREE_MB_PROPERTY, "1000000000");
		try
		{
			CSVUtil.writeCsv(monitor, file.getPath(), null, null, false, null, 0, -1, buffer(5));
		}
		finally
		{
			// Cleared in finally so that later tests do not see low disk space, even if the export
			// throws.
			System.clearProperty(DiskSpaceMonitor.MIN_FREE_MB_PROPERTY);
			DiskSpaceMonitor.getInstance().removeListener(listener);
		}

		// The export stopped after its first record and removed the partial file.
		assertEquals(1, monitor.worked);
		assertFalse(file.exists());
	}

	@Test
	public void aFileThatCannotBeCreatedIsLoggedAndThrown() throws Exception
	{
		final LogRecord[] logged = new LogRecord[1];
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				logged[0] = record;
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// The handler on this logger catches the error record, and parent handlers are switched
		// off until the finally block so it is not printed.
		Logger log = Logger.getLogger("com.ti.dvt.datamodel");
		log.addHandler(handler);
		log.setUseParentHandlers(false);
		// The missing directory makes the file impossible to create.
		File missing = new File(folder.getRoot(), "missing/out.csv");
		try
		{
			CSVUtil.writeCsv(null, missing.getPath(), null, null, false, null, 0, -1, buffer(1));
			// Reaching this line means the export did not throw.
			fail("exported");
		}
		catch (FileNotFoundException e)
		{
		}
		finally
		{
			log.removeHandler(handler);
			log.setUseParentHandlers(true);
		}

		assertEquals(Level.SEVERE, logged[0].getLevel());
		assertTrue(logged[0].getThrown() instanceof FileNotFoundException);
		// No file is left behind.
		assertFalse(missing.exists());
	}
}
