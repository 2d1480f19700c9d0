/*
 * A decoder that only declares output shapes. Its constructor registers two channel formats:
 * "Master", with measurement, power, energy and on/off flag fields, and "Energy", a subset of
 * those fields. Every processing hook is empty, so input data, discontinuities, configuration and
 * resets are ignored, and no code here writes records to the outputs.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.Decoder;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.OnOffFlag;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;

public class DummyMSPPowerAnalyzer extends Decoder
{
	public DummyMSPPowerAnalyzer()
	{
		// Each instance calls this once, so each format is added to the inherited outputs list a
		// single time, with Master first and Energy second.
		setupOutput();
	}
	
	@Override
	public void processInput(IDataField[] data)
	{}
	
	@Override
	public void processDiscontinuity(String message)
	{}
	
	@Override
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{}
	
	@Override
	public void reset()
	{}
	
	void setupOutput()
	{
		DataProcessor.Output output;
		ChannelDescriptor cdmOut;
		
		output = new DataProcessor.Output();
		cdmOut = new ChannelDescriptor("Master");
		cdmOut.addField("Time", ULong.class);
		cdmOut.addField("Current", UInteger.class);
		cdmOut.addField("Voltage", UInteger.class);
		cdmOut.addField("DSR", ULong.class);
		cdmOut.addField("PM", Label.class);
		cdmOut.addField("PC", UInteger.class);
		cdmOut.addField("Duration", ULong.class);
		cdmOut.addField("Power", FloatingPoint.class);
		cdmOut.addField("PowerRef", FloatingPoint.class);
		cdmOut.addField("EnergyUsage", FloatingPoint.class);
		cdmOut.addField("Energy", FloatingPoint.class);
		cdmOut.addField("EnergyRef", FloatingPoint.class);
		cdmOut.addField("Function", Label.class);
		cdmOut.addField("EnergyAllowance", FloatingPoint.class);
		cdmOut.addField("PowerV", FloatingPoint.class);
		cdmOut.addField("EnergyV", FloatingPoint.class);
		// The bounds are inclusive, giving 21 flags, Mod00 to Mod20. The "0" pad keeps names two
		// digits wide: i=7 gives "Mod07" and i=12 gives "Mod12".
		for (int i = 0; i <= 20; i++)
		{
			String fname = "Mod";
			if (i < 10)
				fname += "0";
			fname += i;
			cdmOut.addField(fname, OnOffFlag.class);
		}
		// This gives five flags, Clk00 to Clk04. The fixed "0" prefix stays two digits only while
		// i is below 10.
		for (int i = 0; i <= 4; i++)
		{
			String fname = "Clk0" + i;
			cdmOut.addField(fname, OnOffFlag.class);
		}
		output.setFormat(cdmOut);
		outputs.add(output);

		// The locals are reused with fresh objects, so the Master descriptor added above is left
		// unchanged.
		output = new DataProcessor.Output();
		cdmOut = new ChannelDescriptor("Energy");
		cdmOut.addField("Time", ULong.class);
		cdmOut.addField("Power", FloatingPoint.class);
		cdmOut.addField("PowerRef", FloatingPoint.class);
		cdmOut.addField("Energy", FloatingPoint.class);
		cdmOut.addField("EnergyRef", FloatingPoint.class);
		cdmOut.addField("EnergyAllowance", FloatingPoint.class);
		cdmOut.addField("PowerV", FloatingPoint.class);
		cdmOut.addField("EnergyV", FloatingPoint.class);
		output.setFormat(cdmOut);
		outputs.add(output);
	}
}
