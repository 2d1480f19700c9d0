package com.ti.dvt.datamodel.core;

import java.util.ArrayList;

import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.IViewProgressReport;
import com.ti.dvt.datamodel.ui.Logger;

/**
 * Base of the processors: keeps the outputs, the name and the model the
 * processor belongs to.
 */
public abstract class DataProcessor implements IDataProcessor
{
	/**
	 * An output: keeps its format and the input it feeds, and configures that
	 * input with the format, now or when it is connected.
	 */
	public static class Output implements IDataProcessor.IOutput
	{
		private IChannelDescriptor format;
		private IDataProcessor.IInput input;

		public Output()
		{
		}

		/**
		 * Keeps the format and configures the connected input with it.
		 */
		public void setFormat(IChannelDescriptor format)
		{
			this.format = format;
			configureInput();
		}

		public void sendInput(IDataField[] data)
		{
			if (input != null)
				input.processInput(data);
		}

		public void sendDiscontinuity(String msg)
		{
			if (input != null)
				input.processDiscontinuity(msg);
		}

		@Override
		public IDataProcessor.IInput getInput()
		{
			return input;
		}

		void connect(IDataProcessor.IInput target)
		{
			input = target;
			configureInput();
		}

		private void configureInput()
		{
			if (input == null || format == null)
				return;
			try
			{
				input.configure(format);
			}
			catch (DataModel.ConfigurationException e)
			{
				Logger.error("Configuring " + input.getDataProcessor().getName() + " failed.", e);
			}
		}
	}

	/**
	 * The progress of the work for one output, sent to the input it feeds.
	 */
	private static class ProgressReport implements IViewProgressReport
	{
		private final int value;
		private final String text;
		private final boolean visible;

		ProgressReport(int value, String text, boolean visible)
		{
			this.value = value;
			this.text = text;
			this.visible = visible;
		}

		@Override
		public int getProgressValue()
		{
			return value;
		}

		@Override
		public String getProgressText()
		{
			return text;
		}

		@Override
		public boolean getProgressVisible()
		{
			return visible;
		}
	}

	/** the model the processor belongs to, or null */
	protected DataModel model;
	protected ArrayList<Output> outputs = new ArrayList<Output>();
	private String name;

	/**
	 * Adds outputs until there are n.
	 */
	public void setNumOutputs(int n)
	{
		while (outputs.size() < n)
			outputs.add(new Output());
	}

	public IDataProcessor.IOutput getOutput(int n)
	{
		return outputs.get(n);
	}

	/**
	 * Adds an output.
	 */
	public IDataProcessor.IOutput createOutput()
	{
		Output output = new Output();
		outputs.add(output);
		return output;
	}

	/**
	 * Sends the metadata to the input of every connected output.
	 */
	public void sendMetadata(IMetadata metadata)
	{
		for (Output output : outputs)
		{
			if (output.getInput() != null)
				output.getInput().processMetadata(metadata);
		}
	}

	/**
	 * Passes the metadata on.
	 */
	public void processMetadata(IMetadata metadata)
	{
		sendMetadata(metadata);
	}

	public void setName(String newName)
	{
		name = newName;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void onDetached()
	{
	}

	/**
	 * @return this processor when it is an input itself and n is 0, else null
	 */
	@Override
	public IDataProcessor.IInput getInput(int n)
	{
		return (n == 0 && this instanceof IDataProcessor.IInput) ? (IDataProcessor.IInput) this : null;
	}

	@Override
	public int getNumInputs()
	{
		return this instanceof IDataProcessor.IInput ? 1 : 0;
	}

	@Override
	public void connectOutput(int output, IDataProcessor target)
	{
		outputs.get(output).connect(target.getInput(0));
		if (model != null)
			model.attach(target);
	}

	/**
	 * Tells the input of that output how much of the work is done.
	 */
	protected void updateProgress(int done, int total, int output)
	{
		int percent = total > 0 ? (int) (100L * done / total) : 0;
		sendProgress(output, new ProgressReport(percent, done + " of " + total, true));
	}

	/**
	 * Tells the input of that output that the work is done.
	 */
	protected void updateProgressDone(int output)
	{
		sendProgress(output, new ProgressReport(100, "", false));
	}

	private void sendProgress(int output, IViewProgressReport report)
	{
		IDataProcessor.IInput input = outputs.get(output).getInput();
		if (input != null)
			input.processMetadata(report);
	}
}
