package com.ti.dvt.datamodel.analysis.prototyping2;

import com.ti.dvt.datamodel.core.Decoder;

/**
 * Base of the processors that build a profiler tree from their input records
 * and send the tree, through a DataFieldFSM field, to a ProfilerBuffer.
 */
public abstract class ProfilerPreprocessor extends Decoder
{
}
